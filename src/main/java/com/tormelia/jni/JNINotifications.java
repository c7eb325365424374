package com.tormelia.jni;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tormelia.game.GameActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * The in-memory list is the only record of what is scheduled; AlarmManager is never queried.
 */
public class JNINotifications {
    private static JNINotifications instance = null;

    private ArrayList<JNINotification> mFutureNotifications = new ArrayList<JNINotification>();
    
    protected JNINotifications() {
    }
    
    public static JNINotifications getInstance() {
        if (instance == null) {
            instance = new JNINotifications();
        }
        
        return instance;
    }
    
    public void scheduleLocalNotification(int inNotificationID, int inIndex, String inTitle, String inMessage, int inDayOffset, int inHourOffset, int inMinuteOffset, int inSecondOffset)
    {
    	JNINotification notification = new JNINotification(inNotificationID, inIndex, inTitle, inMessage);
    	
    	{//Cancel this notification if it's going to be overwritten anyway
    		// Only the first match by id is cancelled. Alarms are keyed by id alone, so the new
    		// one would replace it.
    		JNINotification toBeRemoved = getFirstOverwrittenNotification(notification);
	        
	        if (toBeRemoved != null)
	        {
	        	cancelLocalNotification(toBeRemoved);
	        }
    	}
    	
        Calendar cal = getGameCalendarFromOffsets(inDayOffset, inHourOffset, inMinuteOffset, inSecondOffset);
        
        AlarmManager alarmManager = (AlarmManager)GameActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createAlarmPendingIntent(notification);
        // Exact wall-clock alarm that wakes the device.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
        
        // Added even if an entry with the same id and index remains.
        mFutureNotifications.add(notification);
    }
    
    public void cancelLocalNotification(int inNotificationID, int inIndex)
    {
    	JNINotification theNotification = getNotification(inNotificationID, inIndex);
    	if (theNotification != null)
    	{
    		cancelLocalNotification(theNotification);
    	}
    }
    
    public void cancelAllNotifications()
    {
    	// Each call removes the head entry, because every listed entry counts as registered, so
    	// the loop ends.
    	while (!mFutureNotifications.isEmpty())
    	{
    		cancelLocalNotification(mFutureNotifications.get(0));
    	}
    }
    
    public boolean haveNotificationPermissionsFromOS()
    {
    	return JNINotificationUtils.isNotificationEnabled();
    }
    
    public void requestNotificationPermissionsFromOS()
    {
    	//Nothing to do here at this time
    }
    
    public void logScheduledNotifications()
    {
    	Log.i(GameActivity.LogTag, "Logging all scheduled notifications:");
    	Iterator<JNINotification> iter = mFutureNotifications.iterator();
    	while (iter.hasNext())
    	{
    		JNINotification curr = iter.next();
    		Log.i(GameActivity.LogTag, "[" + curr.getId() + "," + curr.getIndex() + "," + curr.getTitle() + "," + curr.getMessage() + "]");
    	}
    }
    
    public void onNotificationReceived(JNINotification notification)
    {
    	if (isNotificationRegistered(notification))
    	{
    		// remove uses equals, which compares all four fields. A notification matching only id
    		// and index stays in the list.
    		mFutureNotifications.remove(notification);
    	}
    }
    
    private void cancelLocalNotification(JNINotification notification)
    {
    	if (isNotificationRegistered(notification))
    	{
    		AlarmManager amgr = (AlarmManager)GameActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
    		PendingIntent alarmIntent = createAlarmPendingIntent(notification);
	        // The rebuilt intent matches the scheduled one by id and target class, so both the
	        // intent and the alarm are cancelled.
	        alarmIntent.cancel();
	        amgr.cancel(alarmIntent);
	        
	        mFutureNotifications.remove(notification);
	    }
    }
    
    private JNINotification getNotification(int id, int index)
    {
    	Iterator<JNINotification> iter = mFutureNotifications.iterator();
    	
    	while (iter.hasNext())
    	{
    		JNINotification curr = iter.next();
    		if (curr.getId() == id && curr.getIndex() == index)
    		{
    			return curr;
    		}
    	}
    	
    	return null;
    }
    
    private PendingIntent createAlarmPendingIntent(JNINotification notification)
    {
    	Activity activity = GameActivity.getInstance();
    	
    	Intent alarmIntent = new Intent(activity, NotificationPublisher.class);
        alarmIntent.putExtra("notification", ParcelableUtils.marshall(notification));
        
        //FLAG_UPDATE_CURRENT so an existing pending intent with the same id is updated
        return PendingIntent.getBroadcast(activity, notification.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private boolean isNotificationRegistered(JNINotification notification)
    {
    	Iterator<JNINotification> iter = mFutureNotifications.iterator();
    	
    	while (iter.hasNext())
    	{
    		JNINotification curr = iter.next();
    		// Matches on id and index only; title and message are ignored.
    		if (curr.getId() == notification.getId() && curr.getIndex() == notification.getIndex())
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    //Returns the first notification whose ID would be overwritten by the given notification.
    private JNINotification getFirstOverwrittenNotification(JNINotification notification)
    {
    	Iterator<JNINotification> iter = mFutureNotifications.iterator();
    	while (iter.hasNext())
    	{
    		JNINotification curr = iter.next();
    		if (curr.wouldBeOverwrittenBy(notification))
    			return curr;
    	}
    	
    	return null;
    }
    
    //Handles setting the calendar reference to a legit time. 
    //Our active hours are 9AM - 9PM Game Time which is represented by Device Time
    //If the current Device Time is between 9PM and 9AM, the offsets are shifted to start from 9AM
    private Calendar getGameCalendarFromOffsets(int inDayOffset, int inHourOffset, int inMinuteOffset, int inSecondOffset)
    {
    	Calendar cal = Calendar.getInstance();
    	
    	final int currHour = cal.get(Calendar.HOUR_OF_DAY);
    	
    	if (currHour >= 21)
    	{
    		//Past 9PM: shift the hour offset so it counts from 9AM the next day
    		final int hoursPast = currHour - 21;
    		// E.g. at 22:30 with offset 0: hoursPast 1, so +11 hours from 22:00:00 gives 09:00 the
    		// next day.
    		inHourOffset += (12 - hoursPast);
    	}
    	else if (currHour < 9)
    	{
    		//Silently clamp to start of game calendar day
    		inHourOffset += (9 - currHour);
    	}
    	else //Good case, inside the 9AM - 9PM game calendar day
    	{
    		//Do normal addition
    		cal.add(Calendar.MINUTE, inMinuteOffset);
    		cal.add(Calendar.SECOND, inSecondOffset);
    	}
    	
    	if (currHour >= 21 || currHour < 9)
    	{
    		//Clamp minute and second in this case
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);
    	}
    	
        cal.add(Calendar.DATE, inDayOffset);
        // Hours are added after days and after minutes and seconds are zeroed. Large offsets can
        // still land outside 9AM - 9PM.
        cal.add(Calendar.HOUR_OF_DAY, inHourOffset);
        
        return cal;
    }
}
