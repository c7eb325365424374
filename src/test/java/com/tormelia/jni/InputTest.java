/*
 * Sends synthetic touches and keys into the game view and the activity, plus two low-memory calls,
 * then compares the whole engine log in order. The log shows each touch with a pointer count and
 * the points it concerns. Back and Menu map to their own engine calls, and any other key goes
 * through onKeyPress with its key code. Finally it checks that Back did not close the activity.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.Arrays;

public class InputTest extends GameTestBase
{
	/**
	 * Gives the pointers ids 0 to n-1 at the given points, uses one timestamp for both down time
	 * and event time, and passes precision 1 and zero for every flag.
	 */
	private static MotionEvent event(int action, float[][] points)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesKeysAndLowMemoryReachTheEngine()
	{
		// The game view is the first child of the first child of the content frame.
		View game = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		float[][] one = {{10, 20}};
		float[][] two = {{10, 20}, {30.5f, 40}};
		game.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, one));
		// Puts pointer index 1 in the action's index bits, so only the second finger goes down,
		// and the engine logs just that point: "touchesBegan 1 30.5,40".
		game.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		game.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, two));
		game.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		game.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		// A cancel is reported as touchesEnded for both pointers still down.
		game.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, two));
		// Back and Menu are the engine's alone; other keys also go on to the system (volume).
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP})
			assertEquals(key != KeyEvent.KEYCODE_VOLUME_UP, activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		// The system callback and the engine's simulateLowMemory both produce "onLowMemory false".
		activity.onLowMemory();
		JNIEngine.getInstance().simulateLowMemory();

		assertEquals(Arrays.asList("setJavaThread", "resume",
				"touchesBegan 1 10,20", "touchesBegan 1 30.5,40", "touchesMoved 2 10,20 30.5,40",
				"touchesEnded 1 30.5,40", "touchesBegan 1 30.5,40", "touchesEnded 2 10,20 30.5,40",
				"backButtonPressed", "menuButtonPressed", "onKeyPress 24",
				"onLowMemory false", "onLowMemory false"), engineLog());
		// Back is the engine's to decide: the game stays open.
		assertEquals(false, activity.isFinishing());
	}
}
