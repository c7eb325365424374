/*
 * Checks the game services bridge through a GoogleApiClient whose signed-in player is held in a
 * static field. signIn with no player reports only that the game is not authenticated. With a
 * player it connects and reports the player id, the name and then authenticated, and a repeated
 * signIn while connected reports nothing more. Achievements are unlocked through their string
 * resource name, which is looked up on the Games log tag.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class GameServicesTest extends GameTestBase
{
	@After
	public void signOutPlayer() throws Exception
	{
		// Clears the static signed-in player after each test, so the next test starts signed out.
		java.lang.reflect.Field player = GoogleApiClient.class.getDeclaredField("_signedInPlayer");
		player.setAccessible(true);
		player.set(null, null);
	}

	private static List<String> servicesLog()
	{
		List<String> lines = engineLog();
		// Drops the first two engine lines, setJavaThread and resume from startup, so only the
		// services calls are compared.
		return lines.subList(2, lines.size());
	}

	@Test
	public void signInReportsThePlayerThenAuthenticated()
	{
		JNIGameServices services = JNIGameServices.getInstance();
		services.signIn();
		idle();
		assertEquals(Arrays.asList("setAuthenticated false"), servicesLog());

		GoogleApiClient.signInPlayer("player-7", "Ranger");
		services.signIn();
		idle();
		assertTrue(activity.getGoogleApiClient().isConnected());
		assertEquals(Arrays.asList("setAuthenticated false", "setPlayerID player-7", "setPlayerName Ranger", "setAuthenticated true"), servicesLog());
		services.signIn();
		idle();
		// Already connected, so the third signIn adds no lines and the log stays at four.
		assertEquals(4, servicesLog().size());

		services.signOut();
		assertFalse(activity.getGoogleApiClient().isConnected());
	}

	@Test
	public void achievementsAreUnlockedByTheirStringResource()
	{
		JNIGameServices services = JNIGameServices.getInstance();
		services.reportAchievementProgress("achievement_first_wave", 50f);
		services.reportAchievementProgress("achievement_unknown", 100f);
		// Only the name with a matching resource unlocks, and a progress of 50 is enough to unlock
		// it.
		assertEquals(Arrays.asList("unlock test_achievement_id_1"), logs("Games"));
	}
}
