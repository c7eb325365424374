/*
 * Sets up Crasheye crash reporting and forwards user id, custom data and breadcrumbs to it. init
 * wraps whatever default uncaught-exception handler exists after Crasheye starts, so each Java
 * crash first gets its stack trace padded and is then passed on.
 */
package com.tormelia.jni;

import android.util.Log;

import com.flaregames.fieldrunners.FROActivity;
import com.tormelia.game.GameActivity;
import com.xsj.crasheye.Crasheye;

public class JNICrashManager
{
	private static JNICrashManager instance = null;

	protected JNICrashManager()
	{
	}

	public static JNICrashManager getInstance()
	{
		if (instance == null)
		{
			instance = new JNICrashManager();
		}
		return instance;
	}

	public void init()
	{
		Crasheye.setLogging(50);
		Crasheye.initWithNativeHandle(FROActivity.getInstance(), "YOUR_CRASHEYE_APP_KEY");
		// Order matters: the handler in place after Crasheye's setup is the one captured and
		// called by the wrapper.
		Thread.setDefaultUncaughtExceptionHandler(getPatchedExceptionHandler());

		Crasheye.setNDKExceptionCallback(new Crasheye.NDKExceptionCallback()
		{
			@Override
			public void execute()
			{
				Log.i(GameActivity.LogTag, "CRASHEYE NDK EXCEPTION CALLBACK");
			}
		});
	}

	private Thread.UncaughtExceptionHandler getPatchedExceptionHandler() {
		final Thread.UncaughtExceptionHandler crasheyeHandler = Thread.getDefaultUncaughtExceptionHandler();
		return new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				onUncaughtException(t, e);
				crasheyeHandler.uncaughtException(t, e);
			}
		};
	}

	private void onUncaughtException(Thread t, Throwable e) {
		StackTraceElement[] prevStacktrace = e.getStackTrace();
		// Traces shorter than four frames get dummy frames in front, e.g. one frame gets three;
		// longer traces are left as they are.
		int neededPaddingLines = Math.max(0, 4 - prevStacktrace.length);
		e.setStackTrace(padStacktrace(prevStacktrace, neededPaddingLines));
	}

	/**
	 * @param orig the original stacktrace elements
	 * @param padding number of padding lines to add to the front of the stacktrace to ensure it has at least four lines.
	 * @return the new stack trace array
	 */
	private StackTraceElement[] padStacktrace(StackTraceElement[] orig, int padding) {
		// The new array holds the padding frames first, then the original frames in their order.
		StackTraceElement[] newStacktrace = new StackTraceElement[orig.length + padding];
		int i;
		for (i = 0; i < padding; i++) {
			newStacktrace[i] = new StackTraceElement("Dummy", "to pad", "the stacktrace", 0);
		}
		for (i = 0; i < orig.length; i++) {
			newStacktrace[padding + i] = orig[i];
		}
		return newStacktrace;
	}


	public void attachCustomDataImpl(String key, String data)
	{
		Crasheye.addExtraData(key, data);
	}

	public void setUserId(String idString)
	{
		Crasheye.setUserIdentifier(idString);
	}

	public void leaveBreadcrumb(String message)
	{
		Crasheye.leaveBreadcrumb(message);
	}
}
