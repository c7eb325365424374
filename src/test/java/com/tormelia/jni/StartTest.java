/*
 * Checks the activity's startup and teardown as seen by the engine. The launched activity becomes
 * GameActivity's instance, and the engine log holds setJavaThread then resume. The splash view
 * shows until the engine hides it, and billing, the Google API client and crash reporting are set
 * up. A landscape configuration change keeps the same activity.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.tormelia.game.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class StartTest extends GameTestBase
{
	@Test
	public void launcherStartsTheEngineAndHandsItTheLifecycle() throws Exception
	{
		assertSame(activity, GameActivity.getInstance());
		assertEquals(Arrays.asList("setJavaThread", "resume"), engineLog());
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup screen = (ViewGroup) root.getChildAt(0);
		// The content root's first child is the game screen, and its second child is checked as
		// the splash view.
		View splash = screen.getChildAt(1);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertNotNull(activity.getBillingProcessor());
		assertNotNull(activity.getGoogleApiClient());
		assertTrue(logs("Crasheye").get(0).startsWith("initialized"));

		JNIEngine.getInstance().hideSplashscreen();
		idle();
		assertEquals(View.GONE, splash.getVisibility());

		// A rotation keeps the game running: no shutdown, no second setJavaThread.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(activity, controller.get());
		controller.pause().stop().destroy();
		// Pause, stop and destroy alone add suspend and shutdown, in that order.
		assertEquals(Arrays.asList("setJavaThread", "resume", "suspend", "shutdown"), engineLog());
	}
}
