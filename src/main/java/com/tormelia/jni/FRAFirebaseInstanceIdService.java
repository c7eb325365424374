package com.tormelia.jni;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tormelia.game.GameActivity;

public class FRAFirebaseInstanceIdService extends FirebaseInstanceIdService
{
	/**
	 * Requests a messaging-scope token whenever the old one is replaced. Failures are only logged
	 * and are not retried here.
	 */
	@Override
	public void onTokenRefresh()
	{
		try
		{
			FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", FirebaseMessaging.INSTANCE_ID_SCOPE);
		}
		catch (Exception e)
		{
			Log.e(GameActivity.LogTag, "Exception while automatically registering Firebase token with Appboy.", e);
		}
	}
}
