/*
 * Checks the ways the engine can make the game leave. sendToBackground finishes the task and kills
 * the process, either at once or only after the player confirms a dialog. forceExit shows a dialog
 * that cannot be cancelled and finishes the activity without killing the process. restartApp
 * launches a new cleared task and kills the process, and killActivity only finishes the activity.
 * Calls that post to the main looper are followed by idle() before anything is asserted.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class LeavingTest extends GameTestBase
{
	@Test
	public void sendToBackgroundWithoutConfirmationEndsTheTaskAndProcess()
	{
		// Without confirmation, one idle is enough for both finishing the activity and killing the
		// process.
		JNIEngine.getInstance().sendToBackground(false);
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void confirmationAsksFirst()
	{
		JNIEngine.getInstance().sendToBackground(true);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close Fieldrunners Attack?", shadowOf(dialog).getMessage().toString());
		// Choosing the negative button leaves the game running, and the next request asks again.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		JNIEngine.getInstance().sendToBackground(true);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void forceExitKillAndRestart()
	{
		JNIEngine engine = JNIEngine.getInstance();
		// The dialog stays open until its button is pressed, and pressing it finishes the activity
		// but leaves the process alive.
		engine.forceExit("Your version is too old", "Quit");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void killActivityFinishesAndRestartStartsANewTask()
	{
		JNIEngine engine = JNIEngine.getInstance();
		// The restart intent and the kill are both in place right after the call, with no idle in
		// between.
		engine.restartApp();
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.flaregames.fieldrunners.FROActivity", restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// killActivity finishes the activity directly, again without an idle.
		engine.killActivity();
		assertTrue(activity.isFinishing());
	}
}
