/*
 * Checks JNITwitter's sharing and its feed reading. With no activity for "application/twitter",
 * canTweet and sendTweet answer false. Once a SendTweet activity is installed, a fresh process
 * finds it, and a tweet starts that activity with the text as EXTRA_TEXT. The latest tweets are
 * fetched through the JVM's http.proxyHost and http.proxyPort from a local HttpServer that records
 * each requested URL.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class TwitterTest extends GameTestBase
{
	@Test
	public void tweetsGoThroughAnInstalledSendTweetActivity() throws Exception
	{
		assertFalse(JNITwitter.getInstance().canTweet());
		assertFalse(JNITwitter.getInstance().sendTweet("no app"));
		// Ends the process so the JNITwitter below is obtained after the install.
		endProcess();

		ComponentName sendTweet = new ComponentName("org.example.birds", "org.example.birds.SendTweet");
		installSendActivity(sendTweet, "application/twitter");

		JNITwitter twitter = JNITwitter.getInstance();
		assertTrue(twitter.canTweet());
		assertTrue(twitter.sendTweet("I held wave 30!"));
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(sendTweet, tweet.getComponent());
		assertEquals("I held wave 30!", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void latestTweetsComeFromTheFeedThroughTheProxySetting() throws Exception
	{
		List<String> asked = new ArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			byte[] feed = "<statuses>\n<status>held</status>\r\n</statuses>\n".getBytes();
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		proxy.start();
		// Opening and closing a socket on port 0 yields a free port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		try
		{
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
			// Line breaks in the feed, both \n and \r\n, are stripped from the returned XML.
			assertEquals("<statuses><status>held</status></statuses>", JNITwitter.getInstance().retrieveLatestTweetsXML("game", 2));
			// Through a proxy the request carries the absolute URL, so the handler sees the full
			// address with screen_name=game and count=2.
			assertEquals("http://api.twitter.com/1/statuses/user_timeline.xml?screen_name=game&count=2", asked.get(0));

			System.setProperty("http.proxyPort", String.valueOf(closedPort));
			// A proxy that refuses the connection yields an empty string rather than an exception.
			assertEquals("", JNITwitter.getInstance().retrieveLatestTweetsXML("game", 2));
		}
		finally
		{
			// System properties outlast this test, so they are cleared and the server is stopped
			// even when an assertion fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}
}
