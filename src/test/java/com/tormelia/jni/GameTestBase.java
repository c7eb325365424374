package com.tormelia.jni;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.flaregames.fieldrunners.FROActivity;
import com.tormelia.game.FontCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game as Android does (FROActivity with the engine stand-in loaded), each test from
 * fresh bridge singletons, and drives the bridge the way the engine does: from its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	private static final Class<?>[] SINGLETONS = {JNIEngine.class, JNIFunctions.class, JNICapabilities.class,
			JNIFileManager.class, JNINotifications.class, JNIStore.class, JNITwitter.class, JNIGameServices.class,
			JNICrashManager.class, JNIAmplitudeManager.class, FontCollection.class};

	protected ActivityController<FROActivity> controller;
	protected FROActivity activity;
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void startGame() throws Exception
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		beforeStart();
		controller = Robolectric.buildActivity(FROActivity.class, launchIntent()).setup();
		activity = controller.get();
	}

	/** The next test starts from a new process's state: no bridge singletons, the first handler. */
	@After
	public void endProcess() throws Exception
	{
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		for (Class<?> c : SINGLETONS)
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c)
				{
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	/** What the device offers the game before it starts. */
	protected void beforeStart() throws Exception
	{
	}

	protected Intent launchIntent()
	{
		return new Intent(Intent.ACTION_MAIN);
	}

	/** Installs another app's activity that takes ACTION_SEND of the given type. */
	protected void installSendActivity(ComponentName component, String type) throws Exception
	{
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** What the engine stand-in logged, in order. */
	protected static List<String> engineLog()
	{
		return logs("engine");
	}

	protected static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a call on an engine thread; the main looper runs only when a test idles it. */
	protected static <T> FutureTask<T> fromEngine(Callable<T> call)
	{
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "engine").start();
		return task;
	}

	/** Idles the main looper until the engine call returns. */
	protected static <T> T await(FutureTask<T> task) throws Exception
	{
		idleUntil(task::isDone);
		T result = task.get(1, TimeUnit.MILLISECONDS);
		idle();
		return result;
	}

	protected static <T> T callFromEngine(Callable<T> call) throws Exception
	{
		return await(fromEngine(call));
	}

	/** Idles the main looper until the condition holds (work posted from other threads). */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			idle();
			Thread.sleep(2);
		}
	}

}
