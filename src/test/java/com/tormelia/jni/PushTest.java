/*
 * Starts the Firebase messaging and instance-id services the way the system would. It checks what
 * they log under the game's log tag, and that a refreshed token reaches the engine only while a
 * game activity instance exists. When the static instance is cleared, a refresh adds neither an
 * engine line nor a log line.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tormelia.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;

public class PushTest extends GameTestBase
{
	@Test
	public void messagesAreLoggedAndTokensReachTheRunningGame() throws Exception
	{
		// Data extras other than from and body are logged as the payload {wave=9}, and body is
		// logged as the notification body. A message with only from logs just its sender.
		Intent message = new Intent().putExtra("from", "sender-1").putExtra("body", "New towers!").putExtra("wave", "9");
		Robolectric.buildService(FRAFirebaseMessagingService.class, message).create().startCommand(0, 1);
		Robolectric.buildService(FRAFirebaseMessagingService.class, new Intent().putExtra("from", "sender-2")).create().startCommand(0, 2);
		Robolectric.buildService(FRAFirebaseInstanceIdService.class).create().startCommand(0, 3);
		assertEquals(Arrays.asList("Firebase from: sender-1", "Firebase Message data payload: {wave=9}",
				"Firebase Message notification Body: New towers!", "Firebase from: sender-2"), logs(GameActivity.LogTag));
		// The registerPushID line must carry the token FirebaseInstanceId returns for this sender
		// and scope.
		String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", FirebaseMessaging.INSTANCE_ID_SCOPE);
		assertEquals(Arrays.asList("setJavaThread", "resume", "registerPushID " + token), engineLog());

		// A new process woken for the refresh, with no game running: the token comes again later.
		Field game = GameActivity.class.getDeclaredField("_instance");
		game.setAccessible(true);
		// With no game instance, the third service start leaves both logs at their earlier sizes
		// of 3 and 4.
		game.set(null, null);
		Robolectric.buildService(FRAFirebaseInstanceIdService.class).create().startCommand(0, 4);
		assertEquals(3, engineLog().size());
		assertEquals(4, logs(GameActivity.LogTag).size());
	}
}
