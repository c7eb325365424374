// Stand-in for Firebase's RemoteMessage (not served on Maven Central): the extra "from" is the
// sender, "body" the notification's body, and every other extra a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final String _from;
	private final Map<String, String> _data = new HashMap<String, String>();
	private final Notification _notification;

	public static class Notification
	{
		private final String _body;

		Notification(String body)
		{
			_body = body;
		}

		public String getBody()
		{
			return _body;
		}
	}

	RemoteMessage(Bundle extras)
	{
		_from = extras.getString("from");
		String body = extras.getString("body");
		_notification = body == null ? null : new Notification(body);
		for (String key : extras.keySet())
		{
			if (!key.equals("from") && !key.equals("body"))
			{
				_data.put(key, String.valueOf(extras.get(key)));
			}
		}
	}

	public String getFrom()
	{
		return _from;
	}

	public Map<String, String> getData()
	{
		return _data;
	}

	public Notification getNotification()
	{
		return _notification;
	}
}
