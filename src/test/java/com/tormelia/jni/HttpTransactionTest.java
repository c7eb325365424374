/*
 * Runs JNIHttpTransaction against a local JDK HttpServer and reads the results from the engine's
 * onResponse log lines. transaction() sets one up as the engine would, and start() notes how many
 * responses already exist before waiting for the next one. handle() echoes the method, the X-Token
 * header and the request body with status 201, or answers 404 for /missing. A request to /wait
 * blocks until the release latch opens, and stopServer opens it before stopping so the server is
 * not left waiting on a held request.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HttpTransactionTest extends GameTestBase
{
	/**
	 * Holds requests to /wait until a test or stopServer counts it down; a second countDown does
	 * nothing.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	/** A transaction as the engine sets it up; a path starting with '/' is on the local server. */
	private JNIHttpTransaction transaction(long pointer, String method, String url, String body, String... headers) throws Exception
	{
		if (server == null)
		{
			// Port 0 lets the system pick a free port; the server is created on the first
			// transaction and reused for the rest of the test.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this::handle);
			server.start();
		}
		JNIHttpTransaction transaction = new JNIHttpTransaction();
		transaction.setNativePointer(pointer);
		// Paths starting with '/' are joined to the local server's port; full URLs, such as those
		// aimed at a closed port, are used as given.
		transaction.setURL(url.startsWith("/") ? "http://127.0.0.1:" + server.getAddress().getPort() + url : url);
		transaction.setTransactionType(method);
		transaction.setPostContent(body);
		// Headers come as name/value pairs, so the varargs must have an even count, or headers[i +
		// 1] runs past the end.
		for (int i = 0; i < headers.length; i += 2)
			transaction.addHeaderPair(headers[i], headers[i + 1]);
		return transaction;
	}

	/** Starts the transaction and returns the engine's onResponse line. */
	private String start(long pointer, String method, String url, String body, String... headers) throws Exception
	{
		JNIHttpTransaction transaction = transaction(pointer, method, url, body, headers);
		// Counts the existing responses before starting, so responseAfter returns this
		// transaction's line even when earlier lines are in the log.
		int before = responses().size();
		transaction.startTransaction();
		return responseAfter(before);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		// Reads the whole request body before replying so it can be echoed back.
		in.transferTo(request);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/wait"))
		{
			try { release.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}
		// The echo is the method, X-Token (the text null when absent) and the body, for example
		// "POST t1 level=3".
		byte[] body = (path.equals("/missing") ? "not here" : exchange.getRequestMethod() + " "
				+ exchange.getRequestHeaders().getFirst("X-Token") + " " + request).getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain");
		// Two values under one name let the test check how repeated response headers are joined.
		exchange.getResponseHeaders().add("X-Multi", "a");
		exchange.getResponseHeaders().add("X-Multi", "b");
		// Uses 201 rather than 200 so the test can see that the real status code reaches the
		// engine.
		exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 201, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Waits for the engine's onResponse line. */
	private String responseAfter(int count) throws Exception
	{
		// idleUntil stops after 20 seconds, so a response that never arrives returns null instead
		// of hanging the test.
		idleUntil(() -> responses().size() > count);
		List<String> lines = responses();
		return lines.size() > count ? lines.get(count) : null;
	}

	private static List<String> responses()
	{
		List<String> lines = engineLog();
		// engineLog builds a new list on each call, so removeIf leaves the recorded log untouched.
		lines.removeIf(line -> !line.startsWith("onResponse"));
		return lines;
	}

	@After
	public void stopServer()
	{
		// Frees any handler still held in /wait, so server.stop does not wait on it.
		release.countDown();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void postSendsHeadersAndBodyAndTheResponseReachesTheEngine() throws Exception
	{
		String response = start(42, "POST", "/score", "level=3", "X-Token", "t1");
		assertTrue(response, response.startsWith("onResponse 201 text/plain body=POST t1 level=3 headers=["));
		// Repeated headers arrive as one value joined with ';' (the JDK lists them in either order).
		assertTrue(response, response.matches(".*X-multi: (a;b|b;a), .*"));
	}

	@Test
	public void bodyOnlyForPostAndErrorsReadTheErrorStream() throws Exception
	{
		// For PUT the body is not sent, so the echo has a null token and an empty body, which
		// leaves two spaces before "headers=".
		assertTrue(start(1, "PUT", "/put", "ignored").startsWith("onResponse 201 text/plain body=PUT null  headers="));
		// A 404 still delivers the server's body, here "not here", to the engine.
		assertTrue(start(2, "GET", "/missing", null).startsWith("onResponse 404 text/plain body=not here headers="));
	}

	@Test
	public void failedConnectionsAreReportedOrIgnored() throws Exception
	{
		// Binds and then closes a socket, so the port is known but refuses connections.
		ServerSocket closed = new ServerSocket(0);
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
		closed.close();
		// The same refused connection is reported as 400 for the submit URL but as 200 for the URL
		// ending in batchHeartbeat.
		assertEquals("onResponse 400  body= headers=[]", start(3, "GET", url + "submit", null));
		assertEquals("onResponse 200  body= headers=[]", start(4, "GET", url + "batchHeartbeat", null));
	}

	@Test
	public void timeoutIs408() throws Exception
	{
		// The socket is bound with a backlog of 1 and never accepts. The connection is made, but
		// no reply ever comes, so the transaction times out and reports 408.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			assertEquals("onResponse 408  body= headers=[]", start(5, "GET", "http://127.0.0.1:" + silent.getLocalPort() + "/slow", null));
		}
	}

	@Test
	public void cancelledAndResetTransactionsNeverCallBack() throws Exception
	{
		JNIHttpTransaction cancelled = transaction(6, "GET", "/wait", null);
		JNIHttpTransaction reset = transaction(7, "GET", "/wait", null);
		cancelled.startTransaction();
		reset.startTransaction();
		// Both requests are held in /wait when they are cancelled or reset, and they are released
		// only afterwards.
		cancelled.cancelTransaction();
		reset.reset();
		release.countDown();
		assertTrue(start(8, "GET", "/after", null).startsWith("onResponse 201 text/plain body=GET null  headers=["));
		// Gives the two released requests time to finish; only the response for /after may appear
		// in the log.
		Thread.sleep(300);
		assertEquals(1, responses().size());
	}
}
