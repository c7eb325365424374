/*
 * Bridges the games-services client to native code. Sign-in and sign-out connect or disconnect the
 * activity's client only when it is not already in that state, and the connection callbacks push
 * the player's ID, name and authentication state to native code.
 */
package com.tormelia.jni;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.tormelia.game.GameActivity;

public class JNIGameServices
{
	public native void setAuthenticated(boolean authenticated);
	public native void setPlayerID(String playerID);
	public native void setPlayerName(String playerName);

	private static JNIGameServices instance = null;
	public static JNIGameServices getInstance()
	{
		if (instance == null)
		{
			instance = new JNIGameServices();
		}
		
		return instance;
	}
	
	protected JNIGameServices()
	{
	}

	public void signIn()
	{
		GameActivity activity = GameActivity.getInstance();
		if (!activity.getGoogleApiClient().isConnected())
			activity.getGoogleApiClient().connect();
	}
	
	public void signOut()
	{
		GameActivity activity = GameActivity.getInstance();
		if (activity.getGoogleApiClient().isConnected())
			activity.getGoogleApiClient().disconnect();
	}
	
	/**
	 * The ID and name are sent before the authenticated flag, so native code already has them by
	 * the time it is told it is signed in.
	 */
	public void onConnected()
	{
		GameActivity activity = GameActivity.getInstance();
		Player currentPlayer = Games.Players.getCurrentPlayer(activity.getGoogleApiClient());
		setPlayerID(currentPlayer.getPlayerId());
		setPlayerName(currentPlayer.getDisplayName());
	
		setAuthenticated(true);
	}
	
	public void onConnectionFailed()
	{
		setAuthenticated(false);
	}
	
	public void reportAchievementProgress(String achievementID, float percentageCompleted)
	{
		GameActivity activity = GameActivity.getInstance();
		
		// Looks up a string resource named by the achievement ID. getIdentifier returns 0 when
		// there is no such resource, and then nothing is unlocked; otherwise the resource's string
		// is the achievement that gets unlocked.
		int resId = activity.getResources().getIdentifier(achievementID, "string", activity.getPackageName());
		if (0 != resId)
		{
			Games.Achievements.unlock(activity.getGoogleApiClient(), activity.getString(resId));
		}
	}
}
