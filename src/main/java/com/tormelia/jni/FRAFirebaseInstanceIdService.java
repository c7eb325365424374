package com.tormelia.jni;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tormelia.game.GameActivity;

public class FRAFirebaseInstanceIdService extends FirebaseInstanceIdService
{
	/**
	 * Requests a messaging-scope token whenever the old one is replaced and hands it to the running
	 * game; without one, the token comes again with the next refresh. Failures are only logged
	 * and are not retried here.
	 */
	@Override
	public void onTokenRefresh()
	{
		try
		{
			String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", FirebaseMessaging.INSTANCE_ID_SCOPE);
			if (GameActivity.getInstance() != null)
				JNIEngine.getInstance().registerPushID(token);
		}
		catch (Exception e)
		{
			Log.e(GameActivity.LogTag, "Exception while automatically registering Firebase token with Appboy.", e);
		}
	}
}
