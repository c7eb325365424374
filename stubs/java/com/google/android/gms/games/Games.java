// Stand-in for Google Play Games (not served on Maven Central): the signed-in player comes from
// the GoogleApiClient stand-in, and an unlocked achievement is only logged under the tag "Games".
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games
{
	public static final Api API = new Api();

	public static final PlayersApi Players = new PlayersApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	public static class PlayersApi
	{
		public Player getCurrentPlayer(GoogleApiClient client)
		{
			return client.getCurrentPlayer();
		}
	}

	public static class AchievementsApi
	{
		public void unlock(GoogleApiClient client, String id)
		{
			Log.i("Games", "unlock " + id);
		}
	}
}
