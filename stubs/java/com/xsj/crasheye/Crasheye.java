// Stand-in for the Crasheye crash-reporting library (not served on Maven Central). Nothing is
// sent anywhere: initWithNativeHandle installs a default uncaught-exception handler that logs a
// crash report (stack trace, breadcrumbs, extra data, user id) under the tag "Crasheye", then
// hands the throwable to the handler that was the default before.
package com.xsj.crasheye;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crasheye
{
	public interface NDKExceptionCallback
	{
		void execute();
	}

	private static final String TAG = "Crasheye";
	private static final List<String> _breadcrumbs = new ArrayList<String>();
	private static final Map<String, String> _extraData = new LinkedHashMap<String, String>();
	private static String _userId = null;
	private static int _logLines = 0;

	/** How many of the last breadcrumbs a report keeps. */
	public static synchronized void setLogging(int lines)
	{
		_logLines = lines;
	}

	public static void initWithNativeHandle(Context context, String appKey)
	{
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				Log.e(TAG, report(t), e);
				if (previous != null)
				{
					previous.uncaughtException(t, e);
				}
			}
		});
		Log.i(TAG, "initialized for " + context.getPackageName());
	}

	private static synchronized String report(Thread t)
	{
		int from = Math.max(0, _breadcrumbs.size() - _logLines);
		return "crash in thread " + t.getName() + " user=" + _userId + " data=" + _extraData
				+ " breadcrumbs=" + _breadcrumbs.subList(from, _breadcrumbs.size());
	}

	/** Native crashes don't happen here (the engine is a stand-in too), so this is never called. */
	public static void setNDKExceptionCallback(NDKExceptionCallback callback)
	{
	}

	public static synchronized void addExtraData(String key, String value)
	{
		_extraData.put(key, value);
	}

	public static synchronized void setUserIdentifier(String userId)
	{
		_userId = userId;
	}

	public static synchronized void leaveBreadcrumb(String breadcrumb)
	{
		_breadcrumbs.add(breadcrumb);
	}
}
