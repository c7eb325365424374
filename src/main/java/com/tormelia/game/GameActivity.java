/*
 * Hosts the native engine's screen and passes the activity's lifecycle, touches and keys to
 * JNIEngine. onCreate stacks three views in one FrameLayout: the game view that takes touches, a
 * solid splash above it, and a centred spinner that starts hidden. It then builds the billing
 * processor and the Google API client that other classes reach through the getters. onResume,
 * onPause and onDestroy map to the engine's resume, suspend and shutdown, and _started is true
 * only between onStart and onStop.
 */
package com.tormelia.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.tormelia.jni.JNICapabilities;
import com.tormelia.jni.JNIEngine;
import com.tormelia.jni.JNIFunctions;
import com.tormelia.jni.JNIGameServices;
import com.tormelia.jni.JNIStore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Hosts the native engine: loads its library, hands it the activity's lifecycle and the player's
 * input, and owns the services the bridge classes reach through getInstance().
 */
public class GameActivity extends Activity
{
	/**
	 * Shared log tag, used by FontCollection's load warnings and by the tests' log checks.
	 */
	public static final String LogTag = "GameActivity";

	static
	{
		// The static initializer runs when this class is first used, so the library is loaded once
		// per process and before onCreate can reach the engine.
		System.loadLibrary("game");
	}

	/**
	 * Set in each onCreate and never cleared, so it refers to the latest created activity, even
	 * after that activity is destroyed.
	 */
	private static GameActivity _instance = null;

	/** Runs JNIHttpTransaction's requests off the UI thread. */
	public final Executor HttpTransactionExecutor = Executors.newCachedThreadPool();

	private BillingProcessor _billingProcessor;
	private GoogleApiClient  _googleApiClient;
	/**
	 * Read through isStarted.
	 */
	private boolean          _started = false;
	/**
	 * Covers the game view until hideSplashscreen sets it GONE.
	 */
	private View             _splash;
	private ProgressBar      _loading;

	public static GameActivity getInstance()
	{
		return _instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned before anything else in onCreate, so any later step of this method that calls
		// getInstance already sees this activity.
		_instance = this;

		// Children stack in the order they are added: game view at index 0, splash at 1, spinner
		// at 2. The tests reach the game view and the spinner by these indices, so keep this
		// order.
		FrameLayout root = new FrameLayout(this);
		View gameView = new View(this);
		gameView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return onGameTouch(event);
			}
		});
		root.addView(gameView);

		_splash = new View(this);
		_splash.setBackgroundColor(Color.rgb(0x20, 0x40, 0x80));
		root.addView(_splash);

		_loading = new ProgressBar(this);
		_loading.setVisibility(View.GONE);
		// WRAP_CONTENT with Gravity.CENTER keeps the spinner small and in the middle, above the
		// splash.
		root.addView(_loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		// JNIStore is the processor's handler, so purchase events reach the store bridge.
		_billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", JNIStore.getInstance());
		// The client is only built here, not connected. Its connection results go to
		// JNIGameServices, and a suspended connection is ignored.
		_googleApiClient = new GoogleApiClient.Builder(this, new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnected(Bundle connectionHint)
			{
				JNIGameServices.getInstance().onConnected();
			}

			@Override
			public void onConnectionSuspended(int cause)
			{
			}
		}, new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				JNIGameServices.getInstance().onConnectionFailed();
			}
		}).addApi(Games.API).build();

		// Called from onCreate, so it runs on the main thread.
		JNIEngine.getInstance().setJavaThread();
	}

	/** Began and ended carry the pointer that went down or up; moved and cancel carry every pointer. */
	private boolean onGameTouch(MotionEvent event)
	{
		int action = event.getActionMasked();
		// Example: a second finger landing gives ACTION_POINTER_DOWN with action index 1. Then
		// first = 1 and count = 1, so only that finger is sent. A MOVE with two fingers down gives
		// first = 0 and count = 2.
		boolean all = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL;
		int first = all ? 0 : event.getActionIndex();
		int count = all ? event.getPointerCount() : 1;
		float[] x = new float[count];
		int[] y = new int[count];
		for (int i = 0; i < count; i++)
		{
			x[i] = event.getX(first + i);
			y[i] = (int) event.getY(first + i);
		}

		JNIEngine engine = JNIEngine.getInstance();
		// Actions outside this switch, such as hover or outside touches, return false, so the view
		// does not claim them.
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				engine.touchesBegan(x, y, count);
				return true;
			case MotionEvent.ACTION_MOVE:
				engine.touchesMoved(x, y, count);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				engine.touchesEnded(x, y, count);
				return true;
		}
		return false;
	}

	/** Back and Menu are the engine's alone; other keys go on to the default handling (volume). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		JNIEngine engine = JNIEngine.getInstance();
		// Returning true for Back and Menu keeps the default Back handling, which would finish the
		// activity, from running.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			engine.backButtonPressed();
		else if (keyCode == KeyEvent.KEYCODE_MENU)
			engine.menuButtonPressed();
		else
		{
			// Other keys go both to the engine and to the superclass, so keys such as volume still
			// act normally.
			engine.onKeyPress(keyCode);
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/** The manifest keeps the game running through these changes; a new locale goes to JNICapabilities. */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only the language code is passed on, for example "it" after the device switches to
		// Italian.
		JNICapabilities.getInstance().onLocaleChanged(newConfig.locale.getLanguage());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_started = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		JNIEngine.getInstance().resume();
	}

	@Override
	protected void onPause()
	{
		// The engine is suspended before the superclass call, the reverse of onResume. So the
		// engine runs only while the activity is fully resumed.
		JNIEngine.getInstance().suspend();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_started = false;
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The engine is shut down before billing is released and before the superclass tears down
		// the activity.
		JNIEngine.getInstance().shutdown();
		_billingProcessor.release();
		super.onDestroy();
	}

	/** The store's purchase results go to the billing processor, which tells JNIStore. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// handleActivityResult returns true when the result belongs to the billing processor. Any
		// other request falls through to the default handling.
		if (!_billingProcessor.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		JNIFunctions.getInstance().onLowMemory(false);
	}

	public boolean isStarted()
	{
		return _started;
	}

	public void launchURL(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void hideSplashscreen()
	{
		// Changes the view directly, so it must be called on the main thread. setLoading posts its
		// change and can be called from any thread.
		_splash.setVisibility(View.GONE);
	}

	public void setLoading(final boolean loading)
	{
		// runOnUiThread runs the change at once when already on the main thread, and otherwise
		// posts it.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_loading.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void kill()
	{
		finish();
	}

	public void restartApp()
	{
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// NEW_TASK | CLEAR_TASK starts the launch activity in a fresh task. Killing the process
		// right after means the restarted game begins with new static state.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public GoogleApiClient getGoogleApiClient()
	{
		return _googleApiClient;
	}

	public BillingProcessor getBillingProcessor()
	{
		return _billingProcessor;
	}
}
