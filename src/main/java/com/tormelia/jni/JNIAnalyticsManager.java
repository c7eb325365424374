/*
 * Keeps one lazily created instance and turns a flat list of alternating keys and values into a
 * map.
 */
package com.tormelia.jni;

import java.util.HashMap;

public class JNIAnalyticsManager
{
	private static JNIAnalyticsManager _instance = null;

	protected JNIAnalyticsManager()
	{
	}

	public static JNIAnalyticsManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new JNIAnalyticsManager();
		}
		return _instance;
	}

	public void LogEventNoParameters(String name)
	{

	}

	public void LogEvent(String name, String... parameterKeyValuePairs)
	{
		int parameterCount = parameterKeyValuePairs.length;
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		// Arguments are read as key then value; an odd count makes the last key's value index fall
		// past the array and throw.
		for (int count = 0; count < parameterCount; count += 2)
		{
			String key = parameterKeyValuePairs[count];
			String value = parameterKeyValuePairs[count +1];
			parameterMap.put(key, value);
		}
	}
}
