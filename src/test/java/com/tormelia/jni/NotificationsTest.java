/*
 * Checks local notifications by reading the alarms and notifications that Robolectric records.
 * localHour sets the device's local hour by swapping the JVM default time zone, which restoreZone
 * resets after each test. scheduledAt schedules one alarm at a chosen local hour, reads its
 * trigger time and cancels it again, so each call inspects only its own alarm. The tests cover the
 * trigger time, posting only while the game is in the background, replacing an alarm by id,
 * cancelling and the permission check.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.flaregames.fieldrunners.FROActivity;
import com.flaregames.fieldrunners.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NotificationsTest extends GameTestBase
{
	/**
	 * Saved so it can be restored after each test, because localHour changes the default zone for
	 * the whole JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** Moves the device's clock to the given local hour by picking its time zone. */
	private static void localHour(int hour)
	{
		// The offset lands in the range -12 to +11; for hour 22 with the UTC clock at 5, ((17 %
		// 24) + 36) % 24 - 12 = -7, and 5 - 7 wraps to 22.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = ((hour - utc) % 24 + 36) % 24 - 12;
		// %+03d gives a sign and two digits, for example "GMT-07:00"; minutes are left as they
		// are.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(zone);
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms()
	{
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<Notification> posted()
	{
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void alarmPostsTheNotificationWhileTheGameIsAway() throws Exception
	{
		localHour(12);
		long now = System.currentTimeMillis();
		JNINotifications notifications = JNINotifications.getInstance();
		// The alarm fires 0 days, 1 hour, 30 minutes and 0 seconds after now, which is 90 minutes,
		// with a 5-second tolerance in the next assert.
		notifications.scheduleLocalNotification(1, 0, "Wave ready", "Come back and defend", 0, 1, 30, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(now + 90 * 60000, alarm.triggerAtTime, 5000);

		// The same alarm fires while the activity is resumed, and nothing is posted.
		alarm.operation.send();
		idle();
		assertTrue(posted().isEmpty());

		// After the activity is paused and stopped, the same alarm posts the title, text and icon,
		// with an intent that opens FROActivity.
		controller.pause().stop();
		alarm.operation.send();
		idle();
		Notification notification = posted().get(0);
		assertEquals("Wave ready", shadowOf(notification).getContentTitle());
		assertEquals("Come back and defend", shadowOf(notification).getContentText());
		assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
		assertEquals(FROActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		notifications.logScheduledNotifications();
		// After the alarm has fired, the log shows the heading and no scheduled entry.
		assertEquals(Arrays.asList("Logging all scheduled notifications:"), logs(com.tormelia.game.GameActivity.LogTag));
	}

	/**
	 * Reads the trigger time in the current default zone, then cancels everything, so the next
	 * call again finds its own alarm at index 0.
	 */
	private Calendar scheduledAt(int hourNow, int days, int hours, int minutes, int seconds)
	{
		localHour(hourNow);
		JNINotifications.getInstance().scheduleLocalNotification(9, 0, "T", "M", days, hours, minutes, seconds);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().get(0).triggerAtTime);
		JNINotifications.getInstance().cancelAllNotifications();
		return at;
	}

	@Test
	public void nightTimeOffsetsCountFromNineInTheMorning()
	{
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// At 22:00 an offset of 45 min 30 s lands at 9:00:00 the next day.
		Calendar late = scheduledAt(22, 0, 0, 45, 30);
		assertEquals(Arrays.asList(9, 0, 0), Arrays.asList(late.get(Calendar.HOUR_OF_DAY), late.get(Calendar.MINUTE), late.get(Calendar.SECOND)));
		Calendar lateNow = Calendar.getInstance();
		lateNow.add(Calendar.DATE, 1);
		assertEquals(lateNow.get(Calendar.DAY_OF_YEAR), late.get(Calendar.DAY_OF_YEAR));

		// At 03:00 an offset of 1 day 2 hours lands at 11:00:00 the next day, two hours past nine.
		Calendar early = scheduledAt(3, 1, 2, 0, 0);
		Calendar earlyNow = Calendar.getInstance();
		earlyNow.add(Calendar.DATE, 1);
		assertEquals(Arrays.asList(11, 0, 0), Arrays.asList(early.get(Calendar.HOUR_OF_DAY), early.get(Calendar.MINUTE), early.get(Calendar.SECOND)));
		assertEquals(earlyNow.get(Calendar.DAY_OF_YEAR), early.get(Calendar.DAY_OF_YEAR));

		long now = System.currentTimeMillis();
		// At 15:00 the offset applies as given: 10 min 5 s is 605000 ms from now.
		assertEquals(now + 605000, scheduledAt(15, 0, 0, 10, 5).getTimeInMillis(), 5000);
	}

	@Test
	public void sameIdReplacesCancelAndPermission()
	{
		localHour(12);
		JNINotifications notifications = JNINotifications.getInstance();
		notifications.scheduleLocalNotification(1, 0, "A", "first", 0, 1, 0, 0);
		// The same id 1 replaces the first alarm instead of adding one, so three calls leave two
		// alarms.
		notifications.scheduleLocalNotification(1, 1, "B", "second", 0, 2, 0, 0);
		notifications.scheduleLocalNotification(2, 0, "C", "third", 0, 3, 0, 0);
		assertEquals(2, alarms().size());
		notifications.cancelLocalNotification(2, 0);
		assertEquals(1, alarms().size());
		// Id 1 is now scheduled with 1 as its second value, so cancelling with 0 leaves it in
		// place, as the log line "[1,1,B,second]" shows.
		notifications.cancelLocalNotification(1, 0);
		assertEquals(1, alarms().size());
		notifications.logScheduledNotifications();
		assertEquals(Arrays.asList("Logging all scheduled notifications:", "[1,1,B,second]"), logs(com.tormelia.game.GameActivity.LogTag));
		notifications.cancelAllNotifications();
		assertTrue(alarms().isEmpty());

		// The permission check follows the notification manager's enabled state.
		assertTrue(notifications.haveNotificationPermissionsFromOS());
		shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		assertFalse(notifications.haveNotificationPermissionsFromOS());
	}
}
