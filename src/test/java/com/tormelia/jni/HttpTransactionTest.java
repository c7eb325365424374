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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HttpTransactionTest extends GameTestBase
{
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	private String start(long pointer, String method, String path, String body, String... headers) throws Exception
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this::handle);
			server.start();
		}
		JNIHttpTransaction transaction = new JNIHttpTransaction();
		transaction.setNativePointer(pointer);
		transaction.setURL("http://127.0.0.1:" + server.getAddress().getPort() + path);
		transaction.setTransactionType(method);
		transaction.setPostContent(body);
		for (int i = 0; i < headers.length; i += 2)
			transaction.addHeaderPair(headers[i], headers[i + 1]);
		int before = responses().size();
		transaction.startTransaction();
		return pointer == 0 ? null : responseAfter(before);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		in.transferTo(request);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/wait"))
		{
			try { release.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}
		byte[] body = (path.equals("/missing") ? "not here" : exchange.getRequestMethod() + " "
				+ exchange.getRequestHeaders().getFirst("X-Token") + " " + request).getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain");
		exchange.getResponseHeaders().add("X-Multi", "a");
		exchange.getResponseHeaders().add("X-Multi", "b");
		exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 201, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Waits for the engine's onResponse line. */
	private String responseAfter(int count) throws Exception
	{
		idleUntil(() -> responses().size() > count);
		List<String> lines = responses();
		return lines.size() > count ? lines.get(count) : null;
	}

	private static List<String> responses()
	{
		List<String> lines = engineLog();
		lines.removeIf(line -> !line.startsWith("onResponse"));
		return lines;
	}

	@After
	public void stopServer()
	{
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
		assertTrue(start(1, "PUT", "/put", "ignored").startsWith("onResponse 201 text/plain body=PUT null  headers="));
		assertTrue(start(2, "GET", "/missing", null).startsWith("onResponse 404 text/plain body=not here headers="));
	}

	@Test
	public void failedConnectionsAreReportedOrIgnored() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		JNIHttpTransaction transaction = new JNIHttpTransaction();
		transaction.setNativePointer(3);
		transaction.setURL("http://127.0.0.1:" + port + "/api/submit");
		transaction.setTransactionType("GET");
		transaction.startTransaction();
		assertEquals("onResponse 400  body= headers=[]", responseAfter(0));

		transaction.setNativePointer(4);
		transaction.setURL("http://127.0.0.1:" + port + "/api/batchHeartbeat");
		transaction.setTransactionType("GET");
		transaction.startTransaction();
		assertEquals("onResponse 200  body= headers=[]", responseAfter(1));
	}

	@Test
	public void timeoutIs408() throws Exception
	{
		ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		try
		{
			JNIHttpTransaction transaction = new JNIHttpTransaction();
			transaction.setNativePointer(5);
			transaction.setURL("http://127.0.0.1:" + silent.getLocalPort() + "/slow");
			transaction.setTransactionType("GET");
			transaction.startTransaction();
			assertEquals("onResponse 408  body= headers=[]", responseAfter(0));
		}
		finally
		{
			silent.close();
		}
	}

	@Test
	public void cancelledAndResetTransactionsNeverCallBack() throws Exception
	{
		JNIHttpTransaction cancelled = new JNIHttpTransaction();
		cancelled.setNativePointer(6);
		JNIHttpTransaction reset = new JNIHttpTransaction();
		reset.setNativePointer(7);
		for (JNIHttpTransaction t : new JNIHttpTransaction[] {cancelled, reset})
		{
			start(0, "GET", "/warmup", null);
			t.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/wait");
			t.setTransactionType("GET");
			t.startTransaction();
		}
		cancelled.cancelTransaction();
		reset.reset();
		release.countDown();
		assertTrue(start(8, "GET", "/after", null).startsWith("onResponse 201 text/plain body=GET null  headers=["));
		Thread.sleep(300);
		assertEquals(1, responses().size());
	}
}
