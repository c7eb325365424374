/*
 * Sends game events to Amplitude through one shared instance that initializes the Amplitude client
 * on first use. SendEvent merges common properties into each event's own properties before logging
 * it.
 */
package com.tormelia.jni;

import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.tormelia.game.GameActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JNIAmplitudeManager
{
	private static JNIAmplitudeManager instance = null;

	private final String API_KEY = "YOUR_AMPLITUDE_API_KEY";

	protected JNIAmplitudeManager()
	{

	}

	/**
	 * The first call needs the game activity to exist, since Initialize reads its application.
	 */
	public static JNIAmplitudeManager getInstance() {
		if (instance == null) {
			instance = new JNIAmplitudeManager();
			instance.Initialize();
		}
		return instance;
	}

	public void Initialize()
	{
		GameActivity activity = GameActivity.getInstance();
		AmplitudeClient client = Amplitude.getInstance();

		client.initialize(activity, API_KEY).enableForegroundTracking(activity.getApplication());
		client.setLogLevel(Log.DEBUG);
	}

	public void Activate()
	{
	}

	public void SendEvent(String category, String name, String custom, String commonProperties)
	{
		try
		{
			JSONObject customJson = new JSONObject(custom);
			JSONObject commonPropertiesJson = new JSONObject(commonProperties);

			Iterator<String> keyIterator = commonPropertiesJson.keys();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				// Common keys overwrite same-named custom keys, e.g. custom {a:1,b:2} with common
				// {b:3} logs {a:1,b:3}.
				customJson.put(key, commonPropertiesJson.get(key));
			}

			AmplitudeClient client = Amplitude.getInstance();
			client.logEvent(name, customJson);
		}
		catch (JSONException ex)
		{
			// Malformed JSON in either argument drops the event after this log line.
			Log.i(GameActivity.LogTag, "!!!! Could not build JSON for amplitude event");
		}
	}

	void UploadEvents()
	{
		Amplitude.getInstance().uploadEvents();
	}
}
