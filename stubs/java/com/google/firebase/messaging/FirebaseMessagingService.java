// Stand-in for Firebase's messaging service (not served on Maven Central): a Service that turns
// the extras of the intent that starts it into a RemoteMessage and calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage message)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && intent.getExtras() != null)
		{
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
