package com.tormelia.jni;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tormelia.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class PushTest extends GameTestBase
{
	@Test
	public void messagesAreLoggedAndTokensRefresh()
	{
		Intent message = new Intent().putExtra("from", "sender-1").putExtra("body", "New towers!").putExtra("wave", "9");
		Robolectric.buildService(FRAFirebaseMessagingService.class, message).create().startCommand(0, 1);
		Robolectric.buildService(FRAFirebaseMessagingService.class, new Intent().putExtra("from", "sender-2")).create().startCommand(0, 2);
		Robolectric.buildService(FRAFirebaseInstanceIdService.class).create().startCommand(0, 3);
		assertEquals(Arrays.asList("Firebase from: sender-1", "Firebase Message data payload: {wave=9}",
				"Firebase Message notification Body: New towers!", "Firebase from: sender-2"), logs(GameActivity.LogTag));
	}
}
