/*
 * Tests JNIEngine.showAlertDialog, which blocks its caller until a button is pressed and then
 * returns that button's number. Each alert is opened on an engine thread while the test thread
 * turns the main looper until Robolectric records a dialog. The test then clicks a button and
 * waits for the number. An optional last argument picks extra behaviour: 0 does nothing more, 1
 * and 2 open the game's store page, and 2 also keeps the dialog on screen.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AlertTest extends GameTestBase
{
	/** Opens the alert from the engine's thread; the call returns once a button is pressed. */
	private FutureTask<Integer> show(Callable<Integer> alert) throws Exception
	{
		// The call blocks until a press, so it cannot run on the test thread, which must keep the
		// main looper turning for the dialog to appear.
		FutureTask<Integer> call = fromEngine(alert);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return call;
	}

	/** Opens the alert from the engine's thread, presses a button, and returns what the engine got. */
	private int press(Callable<Integer> alert, int which) throws Exception
	{
		FutureTask<Integer> call = show(alert);
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		return await(call);
	}

	private static int left(AlertDialog dialog, int which)
	{
		int[] at = new int[2];
		// getLocationOnScreen fills in x then y, so at[0] is the button's left edge.
		dialog.getButton(which).getLocationOnScreen(at);
		return at[0];
	}

	@Test
	public void eachButtonReturnsItsNumberAndDismisses() throws Exception
	{
		JNIEngine engine = JNIEngine.getInstance();
		FutureTask<Integer> three = show(() -> engine.showAlertDialog("Title", "Message", "Go", "Later", "Never"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Left-most 3, middle 2, right-most 1.
		assertTrue(left(dialog, DialogInterface.BUTTON_NEGATIVE) < left(dialog, DialogInterface.BUTTON_NEUTRAL));
		assertTrue(left(dialog, DialogInterface.BUTTON_NEUTRAL) < left(dialog, DialogInterface.BUTTON_POSITIVE));
		// The middle (neutral) button yields 2. Afterwards the dialog is dismissed and was not
		// cancelable, so Back or a tap outside cannot close it without a number being returned.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(2, (int) await(three));
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertFalse(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());

		ShadowAlertDialog.reset();
		// With an empty middle label no neutral button is visible, yet the negative button still
		// yields 3. The number follows the button's slot, not how many buttons are shown.
		assertEquals(3, press(() -> engine.showAlertDialog("", "", "Go", "", "Never"), DialogInterface.BUTTON_NEGATIVE));
		Button middle = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(middle == null || middle.getVisibility() != android.view.View.VISIBLE);

		ShadowAlertDialog.reset();
		// Behaviour 0 returns 1 and starts no activity.
		assertEquals(1, press(() -> engine.showAlertDialog("T", "M", "Go", "", "", 0), DialogInterface.BUTTON_POSITIVE));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateConfigsOpenTheStorePage() throws Exception
	{
		JNIEngine engine = JNIEngine.getInstance();
		// The store page URL the update behaviours must open.
		String store = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();

		// Behaviour 1 opens the store page with ACTION_VIEW and then dismisses the alert like a
		// plain one.
		assertEquals(1, press(() -> engine.showAlertDialog("Update", "New version", "Update", "Later", "", 1), DialogInterface.BUTTON_POSITIVE));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(store, opened.getDataString());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ShadowAlertDialog.reset();
		assertEquals(1, press(() -> engine.showAlertDialog("Update", "Required", "Update", "", "", 2), DialogInterface.BUTTON_POSITIVE));
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
		// A required update stays open: the game decides when it goes.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
