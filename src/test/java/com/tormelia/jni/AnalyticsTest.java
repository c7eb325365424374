/*
 * Checks that Amplitude events reach a server with their merged properties, and that the analytics
 * and ad bridges accept the engine's calls. A local HttpServer records each upload body, and
 * Amplitude is pointed at it. One valid and one malformed event are sent, then uploaded. The
 * decoded upload must hold only the valid event.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amplitude.api.Amplitude;
import com.sun.net.httpserver.HttpServer;
import com.tormelia.game.GameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AnalyticsTest extends GameTestBase
{
	@Test
	public void amplitudeEventsCarryTheCommonPropertiesToTheServer() throws Exception
	{
		BlockingQueue<String> uploads = new ArrayBlockingQueue<String>(10);
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// server URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			// Each body is queued before the reply of status 200 with "success" is sent.
			uploads.add(body.toString("UTF-8"));
			byte[] ok = "success".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
		try
		{
			Amplitude.getInstance().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			JNIAmplitudeManager amplitude = JNIAmplitudeManager.getInstance();
			// The fourth argument is merged over the third: level 1 becomes level 3 and build "qa"
			// is added. The expected properties are button=play, level=3 and build=qa.
			amplitude.SendEvent("ui", "tap", "{\"button\":\"play\",\"level\":1}", "{\"level\":3,\"build\":\"qa\"}");
			// Text that is not JSON logs one error under LogTag, and the event is dropped.
			amplitude.SendEvent("ui", "broken", "not json", "{}");
			assertEquals(Arrays.asList("!!!! Could not build JSON for amplitude event"), logs(GameActivity.LogTag));
			amplitude.UploadEvents();

			// Uploading is asynchronous, so the test waits up to 20 seconds for the body.
			String upload = uploads.poll(20, TimeUnit.SECONDS);
			String events = null;
			// The body is form-encoded, and its "e" field holds the URL-encoded JSON array of
			// events.
			for (String field : upload.split("&"))
				if (field.startsWith("e="))
					events = URLDecoder.decode(field.substring(2), "UTF-8");
			JSONArray sent = new JSONArray(events);
			assertEquals(1, sent.length());
			JSONObject event = sent.getJSONObject(0);
			assertEquals("tap", event.getString("event_type"));
			JSONObject properties = event.getJSONObject("event_properties");
			assertEquals("play", properties.getString("button"));
			assertEquals(3, properties.getInt("level"));
			assertEquals("qa", properties.getString("build"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void analyticsAndAdsTakeTheEnginesCalls()
	{
		JNIAnalyticsManager.getInstance().LogEvent("wave_won", "wave", "3", "stars", "2");
		JNIAnalyticsManager.getInstance().LogEventNoParameters("opened");
		JNIAdManager.getInstance().ShowInterstitial();
		try
		{
			// LogEvent takes an event name followed by key/value pairs. A key with no value after
			// it throws ArrayIndexOutOfBoundsException.
			JNIAnalyticsManager.getInstance().LogEvent("wave_won", "wave");
			assertTrue("a key without a value is refused", false);
		}
		catch (ArrayIndexOutOfBoundsException expected)
		{
		}
	}
}
