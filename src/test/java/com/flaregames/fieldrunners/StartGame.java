/*
 * Runs the game once under Robolectric. setup() takes FROActivity through create, start and
 * resume. The test then dispatches a touch drag, a Space key and a Back key, and asks the engine
 * to hide the splash. The view tree is printed before and after. Once the activity is paused,
 * stopped and destroyed, the messages logged under the "engine" tag are printed as the record of
 * what the engine received.
 */
package com.flaregames.fieldrunners;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tormelia.jni.JNIEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches FROActivity as Android would, plays a little, and prints
 * what the engine was told and what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start()
	{
		ActivityController<FROActivity> controller = Robolectric.buildActivity(FROActivity.class).setup();
		FROActivity activity = controller.get();
		print("Screen after start", activity);

		// Child 0 of the content view is the FrameLayout built in onCreate, and its child 0 is the
		// game view that takes touches.
		View game = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// Down at (120, 340), a move to (160, 300) 16 ms later, and up at 32 ms. Each event has
		// one pointer, so the engine gets one began, one moved and one ended call, each with count
		// 1.
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 340, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_MOVE, 160, 300, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(now, now + 32, MotionEvent.ACTION_UP, 160, 300, 0));
		// Space is reported through onKeyPress and also goes on to default handling. Back goes
		// only to backButtonPressed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		JNIEngine.getInstance().hideSplashscreen();
		// Runs any work posted to the main looper, so a change posted to the UI thread shows
		// before the second print.
		ShadowLooper.idleMainLooper();
		print("Screen after the engine hid the splash", activity);

		controller.pause().stop().destroy();
		System.out.println("The engine was told:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			System.out.println("  " + item.msg);
	}

	private static void print(String title, FROActivity activity)
	{
		System.out.println(title + ":");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent)
	{
		// Only ColorDrawable backgrounds are printed, as six hex digits with the alpha masked off.
		// The splash, for example, prints as #204080.
		String colour = view.getBackground() instanceof ColorDrawable
				? String.format(" #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF) : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + colour
				+ (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
