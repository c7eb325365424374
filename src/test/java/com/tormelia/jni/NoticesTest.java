/*
 * Checks the engine's user notices and outside actions. It covers the assert toast, a one-button
 * dialog, opening a URL, the vibration pattern and the feedback email intent. Calls that wait on
 * the UI run on an engine thread through callFromEngine. Calls that only start an activity or a
 * service run directly on the test thread.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticesTest extends GameTestBase
{
	@Test
	public void assertsToastDialogsShowAndUrlsOpen() throws Exception
	{
		JNIEngine engine = JNIEngine.getInstance();
		// showAssert returns true and shows its message as a toast.
		assertTrue(callFromEngine(() -> engine.showAssert("assert failed: x > 0")));
		assertEquals("assert failed: x > 0", ShadowToast.getTextOfLatestToast());

		callFromEngine(() -> { engine.showDialog("Network", "No connection"); return null; });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No connection", shadowOf(dialog).getMessage().toString());
		// The positive button dismisses the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		engine.launchURL("http://example.com/help");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/help", opened.getDataString());

		engine.vibrate();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 0 ms, vibrates 100 ms, pauses 100 ms and vibrates 250 ms; a repeat
		// index of -1 plays it once.
		assertArrayEquals(new long[] {0, 100, 100, 250}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
	}

	@Test
	public void feedbackEmailNeedsAMailApp() throws Exception
	{
		// checkActivities makes starting an intent that no activity handles fail, so feedbackEmail
		// finds no mail app, returns false and shows a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		JNIEngine engine = JNIEngine.getInstance();
		assertFalse(callFromEngine(() -> engine.feedbackEmail("help@example.com", "Bug", "It broke")));
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

		// Once an activity that takes ACTION_SEND of message/rfc822 is installed, feedbackEmail
		// returns true and puts the address, subject and text into the extras.
		installSendActivity(new ComponentName("org.example.mail", "org.example.mail.Compose"), "message/rfc822");

		assertTrue(engine.feedbackEmail("help@example.com", "Bug", "It broke"));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[] {"help@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bug", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
