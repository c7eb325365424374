/*
 * Handles an incoming push message only by writing it to the debug log: the sender each time, the
 * data map when it has entries, and the notification body when a notification part is present.
 */
package com.tormelia.jni;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormelia.game.GameActivity;

public class FRAFirebaseMessagingService extends FirebaseMessagingService
{

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(GameActivity.LogTag, "Firebase from: " + remoteMessage.getFrom());

		if (remoteMessage.getData().size() > 0)
		{
			Log.d(GameActivity.LogTag, "Firebase Message data payload: " + remoteMessage.getData());
		}

		if (remoteMessage.getNotification() != null)
		{
			Log.d(GameActivity.LogTag, "Firebase Message notification Body: " + remoteMessage.getNotification().getBody());
		}
	}
}
