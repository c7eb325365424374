/*
 * Checks JNIEngine's startup work and the values the engine stores and reads back. Startup cancels
 * notifications scheduled before it, and the launch intent's "args" extra becomes the command
 * line. The quality, load, loading-spinner and memory-manager values keep what they were set to.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class EngineStateTest extends GameTestBase
{
	@Override
	protected Intent launchIntent()
	{
		// The launch intent carries "args", which the engine splits on spaces.
		return super.launchIntent().putExtra("args", "-level 3 -debug");
	}

	@Test
	public void startupCancelsNotificationsAndReadsTheLaunch() throws Exception
	{
		JNINotifications.getInstance().scheduleLocalNotification(5, 0, "Come back", "Your towers miss you", 1, 0, 0, 0);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// One alarm is scheduled, confirmed before startup so that its later absence shows startup
		// removed it.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		JNIEngine engine = JNIEngine.getInstance();
		engine.startup();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		assertArrayEquals(new String[] {"-level", "3", "-debug"}, engine.getCommandLineArgs());
		activity.setIntent(new Intent());
		// An intent without the extra gives an empty array, not null.
		assertArrayEquals(new String[0], engine.getCommandLineArgs());
		assertEquals("1.0", engine.getVersionString());
	}

	@Test
	public void settingsAndFlagsAreKept() throws Exception
	{
		JNIEngine engine = JNIEngine.getInstance();
		// -1 until setUserQuality is called.
		assertEquals(-1, engine.getUserQuality());
		engine.setUserQuality(2);
		assertEquals(2, engine.getUserQuality());

		assertFalse(engine.isInitialLoadComplete());
		engine.setInitialLoadComplete();
		assertTrue(engine.isInitialLoadComplete());

		// Child 2 of the FrameLayout is the spinner. setIsLoading is called on an engine thread
		// and reaches the view through a post to the main thread.
		View loading = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		callFromEngine(() -> { engine.setIsLoading(true); return null; });
		assertEquals(View.VISIBLE, loading.getVisibility());
		callFromEngine(() -> { engine.setIsLoading(false); return null; });
		assertEquals(View.GONE, loading.getVisibility());

		engine.setUseHighDefTextures(false);
		assertTrue(engine.getUseHighDefTextures());
		assertEquals(JNICapabilities.getInstance().isUsingHighDefTextures(), engine.isUsingHighDefTextures());
		engine.dumpHeapProf();

		JNIFunctions functions = JNIFunctions.getInstance();
		assertFalse(functions.isMemoryManagerDone());
		functions.signalMemoryManagerDone(3);
		assertTrue(functions.isMemoryManagerDone());
		assertEquals(3, functions.getNumMemoryLeaks());
		assertNotNull(functions.getFacebook());
		// Repeated calls give the same Facebook object.
		assertSame(functions.getFacebook(), JNIFunctions.getInstance().getFacebook());
	}
}
