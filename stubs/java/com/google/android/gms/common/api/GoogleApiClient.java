// Stand-in for Google Play services' GoogleApiClient (not served on Maven Central). Sign-in is a
// service that can't be had here, so connect() reports onConnectionFailed on the main thread,
// unless a test has signed a player in with signInPlayer: then it connects and reports
// onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final ConnectionCallbacks _callbacks;
		private final OnConnectionFailedListener _failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			_callbacks = callbacks;
			_failedListener = failedListener;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(_callbacks, _failedListener);
		}
	}

	private static Player _signedInPlayer = null;

	/** A test's own call: the next connect() signs this player in. */
	public static void signInPlayer(final String playerId, final String displayName)
	{
		_signedInPlayer = new Player()
		{
			public String getPlayerId() { return playerId; }
			public String getDisplayName() { return displayName; }
		};
	}

	private final ConnectionCallbacks _callbacks;
	private final OnConnectionFailedListener _failedListener;
	private volatile Player _player = null;

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		_callbacks = callbacks;
		_failedListener = failedListener;
	}

	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				_player = _signedInPlayer;
				if (_player != null)
					_callbacks.onConnected(null);
				else
					_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			}
		});
	}

	public void disconnect()
	{
		_player = null;
	}

	public boolean isConnected()
	{
		return _player != null;
	}

	/** The signed-in player, or null while not connected. */
	public Player getCurrentPlayer()
	{
		return _player;
	}
}
