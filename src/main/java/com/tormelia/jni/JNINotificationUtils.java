package com.tormelia.jni;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.flaregames.fieldrunners.R;
import com.tormelia.game.GameActivity;

public class JNINotificationUtils
{
	/** Whether the user lets the game post notifications. */
	public static boolean isNotificationEnabled()
	{
		NotificationManager manager = (NotificationManager) GameActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Before API 24 there is no switch to ask, and notifications are allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled();
	}

	public static int getNotificationIcon()
	{
		return R.drawable.notification_icon;
	}
}
