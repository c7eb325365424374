/*
 * Broadcast receiver that unpacks a JNINotification from the "notification" byte-array extra and
 * posts it as a system notification. It acts only when the game activity exists and is not
 * started, and it then reports the notification to JNINotifications. Tapping the notification
 * opens FROActivity.
 */
package com.tormelia.jni;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flaregames.fieldrunners.FROActivity;
import com.tormelia.game.GameActivity;

public class NotificationPublisher extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    byte[] bytes = intent.getByteArrayExtra("notification");
    JNINotification jniNotification = ParcelableUtils.unmarshall(bytes, JNINotification.CREATOR);

    // Nothing is shown if unmarshalling fails, if there is no activity instance, or if the game is
    // already started.
    if (jniNotification != null &&
        GameActivity.getInstance() != null &&
        !GameActivity.getInstance().isStarted()) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder =
            new Notification.Builder(GameActivity.getInstance());
        builder.setContentTitle(jniNotification.getTitle());
        builder.setContentText(jniNotification.getMessage());
        builder.setSmallIcon(JNINotificationUtils.getNotificationIcon());
        builder.setAutoCancel(true);

        Intent activityIntent = new Intent(context, FROActivity.class);
        // Request code 0 and flags 0 are used for the pending intent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, 0));

        Notification notification = builder.build();

        // The notification's own id is used, so posting the same id again replaces the earlier
        // notification.
        notificationManager.notify(jniNotification.getId(), notification);

        JNINotifications.getInstance().onNotificationReceived(jniNotification);
    }
  }
}
