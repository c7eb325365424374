package com.tormelia.jni;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.flaregames.fieldrunners.R;
import com.tormelia.game.GameActivity;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Java side of the native engine bridge. Dialogs and toasts are posted with runOnUiThread because
 * they must be created on the UI thread, while native calls may arrive on another thread.
 */
public class JNIEngine
{
	private static JNIEngine _instance = null;
	/**
	 * Vibrator pattern of alternating off/on durations in ms: wait 0, buzz 100, pause 100, buzz
	 * 250, about 450 ms in total.
	 */
	private static final long[] VIBRATE_PATTERN = {0, 100, 100, 250};

	private ArrayList<Integer> _notificationArry;
	private boolean			   _initialLoadComplete;

	/** Identifies one of the predefined AlertConfigs. */
	private enum AlertConfigID
	{
		DEFAULT,
		AVAILABLE_UPDATE,
		REQUIRED_UPDATE
	}

	private static class AlertConfig
	{
		public AlertConfig(boolean inCancelable, boolean inDismissOnSelect, String inPositiveButtonUrl)
		{
			cancelable = inCancelable;
			dismiss_on_select = inDismissOnSelect;
			positive_button_url = inPositiveButtonUrl;
		}
		
		//Should you be able to exit the dialog without selecting a button (ie back button)?
		public boolean cancelable;
		//Should you dismiss the dialog when you select a button? Or leave it to the game to know when to dismiss a dialog?
		public boolean dismiss_on_select;
		//When you select the positive_button, should we open a URL?
		public String positive_button_url;
	}

	private static final HashMap<AlertConfigID, AlertConfig> AlertConfigs = new HashMap<AlertConfigID, AlertConfig>();
	/**
	 * Runs when the class is first loaded, so GameActivity.getInstance() must already return the
	 * activity. Only the REQUIRED_UPDATE entry is guarded; if it fails, that ID is missing and the
	 * int overload falls back to DEFAULT.
	 */
	static
	{
		AlertConfigs.put(AlertConfigID.DEFAULT, new AlertConfig(false, true, null));
		AlertConfigs.put(AlertConfigID.AVAILABLE_UPDATE, new AlertConfig(false, true, "http://play.google.com/store/apps/details?id=" + GameActivity.getInstance().getPackageName()));
		try {
			// dismiss_on_select is false here, so the dialog stays up after the store page opens
			// and the game decides when it goes away.
			AlertConfigs.put(AlertConfigID.REQUIRED_UPDATE, new AlertConfig(false, false, "http://play.google.com/store/apps/details?id=" + GameActivity.getInstance().getPackageName()));
		} catch(Exception e) {}
	}	

	protected JNIEngine() {
		_notificationArry  =  new ArrayList<Integer>(3);
		_initialLoadComplete = false;
		// Installs a process-wide default CookieHandler, so URLConnection requests made anywhere
		// in the app share one in-memory cookie store. It replaces any earlier default.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}


	/**
	 * Lazy creation is not synchronized, so the first call should come from a single thread.
	 */
	public static JNIEngine getInstance() {
		if (_instance == null) {
			_instance = new JNIEngine();
		}
		return _instance;
	}
	public void launchURL(String inURL) {
		GameActivity activity = GameActivity.getInstance();
		if(activity != null) activity.launchURL(inURL);
	}

	public boolean isUsingHighDefTextures() {
		return JNICapabilities.getInstance().isUsingHighDefTextures();
	}

	public void startup() { 
		Log.i(GameActivity.LogTag, "JNIEngine starting up.");
		
		JNINotifications.getInstance().cancelAllNotifications();
	}

	public boolean showAssert(String inErrorString) { 
		// Only posts the toast and returns true at once; the toast appears later on the UI thread.
		GameActivity.getInstance().runOnUiThread (new ToastRunner (inErrorString));
		return true;
	}

	public void showDialog(final String inCaption, final String inMessage) 
	{

		GameActivity.getInstance().runOnUiThread(new Runnable(){
			@Override
			public void run(){
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.getInstance());
				dialog.setMessage(inMessage)
				.setTitle(inCaption)
				.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				dialog.show();
			}
		});

	}

	public String [] getCommandLineArgs() {
		// An absent "args" extra gives an empty array. Splitting on single spaces honours no
		// quoting, and doubled spaces yield empty entries.
		String argString = GameActivity.getInstance().getIntent().getStringExtra("args");

		if(argString != null)
			return argString.split(" ");
		else return new String[0];
		
	}


	public void simulateLowMemory() {
		GameActivity.getInstance().onLowMemory();
	}

	public void dumpHeapProf() {
		try {
			Debug.dumpHprofData(Environment.getExternalStorageDirectory().getPath() +
					"/CandyRunners/dump.hprof");

		} catch (IOException e) {
		}

	}

	/**
	 * Used to trigger a haptic pulse response
	 */
	public void vibrate()
	{
		Vibrator v = (Vibrator) GameActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the pattern once.
		v.vibrate(VIBRATE_PATTERN, -1);
	}

	/**
	 * Used to trigger a background, which may or may not prompt the user first
	 * 
	 * @param inRequestConfirmation if true the user is asked to confirm first
	 */
	public void sendToBackground(boolean inRequestConfirmation)
	{
		if (!inRequestConfirmation) {
			GameActivity.getInstance().runOnUiThread (new Runnable(){
				@Override
				public void run(){
					// moveToBackground posts to the UI thread again, so this only queues the work.
					moveToBackground();
				}
			});
		}
		else {		
			GameActivity.getInstance().runOnUiThread (new Runnable(){
				@Override
				public void run(){				
					AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.getInstance());
					dialog.setMessage("Close Fieldrunners Attack?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							moveToBackground();
							dialog.dismiss();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}
	}

	public void forceExit(final String message, final String buttonMessage)
	{
		GameActivity.getInstance().runOnUiThread (new Runnable(){
			@Override
			public void run(){				
				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.getInstance());
				builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(buttonMessage, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Non-cancelable, so the only way out is this button, which closes the
						// task.
						GameActivity.getInstance().finishAndRemoveTask();
					}
				});
				builder.show();
			}
		});

	}


	public void moveToBackground() {
		GameActivity.getInstance().runOnUiThread(new Runnable(){
			public void run() {
				// The task is removed first, then the process is killed. Nothing queued after this
				// runs.
				GameActivity.getInstance().finishAndRemoveTask();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public boolean isInitialLoadComplete(){
		return _initialLoadComplete;
	}

	public void setInitialLoadComplete(){
		_initialLoadComplete = true;
	}

	public void setKillTime(int inValue) {

	}

	//The version name of the installed package, "1.0" if it can't be found
	public String getVersionString(){
		String versionName = "1.0"; 
		try 
		{
			GameActivity activity = GameActivity.getInstance();
			String packageName = activity.getPackageName();
			versionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		return versionName; 
	}

	public void openTextInput()
	{
	}
	public void closeTextInput()
	{
	}

	public void killActivity()
	{    	
		GameActivity.getInstance().kill();
	}

	public void setUseHighDefTextures(boolean inValue) {
	}

	/**
	 * Always true, whatever setUseHighDefTextures was given.
	 */
	public boolean getUseHighDefTextures() {

		//always use high def textures
		return true;
	}

	/**
	 * Called when the activity connects to the platform services.
	 */
	public void onConnectedToPlatform(){}

	/**
	 * Opens an Android version of an alert dialog, with the given button titles, and blocks until a button is pressed.
	 * @param title Title of alert -- leave empty to omit
	 * @param message Message text of alert -- leave empty to omit
	 * @param button1 First button, leave blank to omit. This button should be the 'proceed' button (when checking for updates, it should be 'update')
	 * @param button2 Second button, leave blank to omit.
	 * @param button3 Third button, leave blank to omit.
	 * @return Button pressed. The button numbering is as follows:
	 *  Right-most => 1
	 *  Middle     => 2
	 *  Left-most  => 3
	 */
	public int showAlertDialog(String title, String message, String button1, String button2, String button3)
	{
		// DEFAULT is not cancelable, dismisses on select and opens no URL.
		return showAlertDialog(title, message, button1, button2, button3, AlertConfigs.get(AlertConfigID.DEFAULT));
	}

	/**
	 * Overloaded version of other alert dialog function
	 * @param config determines info about alert, as defined above, using AlertConfig class and corresponding AlertConfigID
	 */
	public int showAlertDialog(final String caption, final String message, final String button1, final String button2, final String button3, int config)
	{
		//Identify the type of AlertConfig to ask for here
		AlertConfig our_config = AlertConfigs.get(AlertConfigID.values()[config]);
		//If you couldn't find one, just use the default.
		if (our_config == null) {
			our_config = AlertConfigs.get(AlertConfigID.DEFAULT);
		}
		
		return showAlertDialog(caption, message, button1, button2, button3, our_config);
	}

	/**
	 * Opens an Android version of an alert dialog, with the given button titles, and blocks until a button is pressed.
	 * @param title Title of alert -- leave empty to omit
	 * @param message Message text of alert -- leave empty to omit
	 * @param button1 First button, leave blank to omit. This button should be the 'proceed' button (when checking for updates, it should be 'update')
	 * @param button2 Second button, leave blank to omit.
	 * @param button3 Third button, leave blank to omit.
	 * @return Button pressed. The button numbering is as follows:
	 *  Right-most => 1
	 *  Middle     => 2
	 *  Left-most  => 3
	 */
	private int showAlertDialog(final String caption, final String message, final String button1, final String button2, final String button3, final AlertConfig config)
	{
		//Setup the variable that will be used to keep score. Starts at 1 so if it is not set, this is confirmation.
		final AtomicInteger pressedButtonID = new AtomicInteger(1);

		// The runnable is stored in a reference so the listeners inside it can reach the same
		// object, which serves as the wait/notify monitor.
		final AtomicReference<Runnable> alertRunnable = new AtomicReference<Runnable>(null);
		alertRunnable.set(new Runnable(){
			public void run()
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GameActivity.getInstance(), R.style.FRAAlertDialogTheme);

				//now set all the values on the builder
				if (!button1.isEmpty())
					alertBuilder.setPositiveButton(button1, null); //gets overridden later
				if (!button2.isEmpty())
					alertBuilder.setNeutralButton(button2, null); //gets overridden later
				
				if (!button3.isEmpty())
					alertBuilder.setNegativeButton(button3, null); //gets overridden later
				
				if (!caption.isEmpty())
					alertBuilder.setTitle(caption);
				
				if (!message.isEmpty())
					alertBuilder.setMessage(message);
				
				alertBuilder.setCancelable(config.cancelable);

				final AlertDialog alertDialog = alertBuilder.create();
				alertDialog.setCanceledOnTouchOutside(config.cancelable);
				// getButton only returns the buttons once the dialog has been shown, so the
				// listeners below must be attached after this.
				alertDialog.show();

				//Override the buttons' click listeners so that selecting a button only dismisses the dialog if the config asks for it
				if (!button1.isEmpty())
				{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// notify() requires holding the monitor. The waiting thread releases
							// it only inside wait(), so the listener blocks until the wait has
							// started.
							synchronized(alertRunnable.get())
							{
								// Set before notify; the waiter reads it only after it takes the
								// monitor back.
								pressedButtonID.set(1);
								alertRunnable.get().notify();
								if (config.positive_button_url != null)
									GameActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.positive_button_url)));
								if (config.dismiss_on_select)
									alertDialog.dismiss();
							}
						}
					});
				}
				  
				if (!button2.isEmpty())
				{
					alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							synchronized(alertRunnable.get())
							{
								pressedButtonID.set(2);
								alertRunnable.get().notify();
								if (config.dismiss_on_select)
									alertDialog.dismiss();
							}
						}
					});
				}
				  
				if (!button3.isEmpty())
				{
					alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							synchronized(alertRunnable.get())
							{
								pressedButtonID.set(3);
								alertRunnable.get().notify();
								if (config.dismiss_on_select)
									alertDialog.dismiss();
							}
						}
					});
				}
			}
		});

		//This section blocks until a button is selected, so the caller knows which button was pressed.
		synchronized (alertRunnable.get())
		{
			// Posting inside the lock keeps a fast click from notifying before wait() begins. The
			// listeners cannot enter their synchronized block until then.
			GameActivity.getInstance().runOnUiThread(alertRunnable.get());
			try
			{
				alertRunnable.get().wait();
			}
			catch (Exception e)
			{
				// An interrupted wait is treated as the 'proceed' button.
				pressedButtonID.set(1);
			}
		}

		//Tell the game which button was pressed (or default to the 'proceed' button if waiting raised an exception)
		return pressedButtonID.get();
	}

	//bindings for native methods
	public native void setJavaThread();
	public native void resume();
	public native void suspend();
	public native void shutdown();
	public native void backButtonPressed();
	public native void menuButtonPressed();
	public native void touchesBegan(float [] inX, int [] inY, int inCount);
	public native void touchesMoved(float [] inX, int [] inY, int inCount);
	public native void touchesEnded(float[] inX, int[] inY, int inCount);
	public native void onKeyPress(int keyCode);		
	public native boolean getQuitGame();
	public native void clearQuitGame();
	public native void registerPushID(String Id);

	public void restartApp(){
		GameActivity.getInstance().restartApp();
	}

	public boolean feedbackEmail(String recipient, String subject, String body)
	{
		boolean bSuccess = true;

		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the handlers to email apps. With none installed,
		// startActivity throws and false is returned.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{recipient});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT   , body);
		try {
			GameActivity.getInstance().startActivity(i);
		} catch (ActivityNotFoundException ex) {
			bSuccess = false;
			GameActivity.getInstance().runOnUiThread(new ToastRunner("There are no email clients installed."));
		}
		return bSuccess;
	}

	//Hide splash screen
	public void hideSplashscreen() {
		GameActivity.getInstance().runOnUiThread (new Runnable() {
			public void run() {
				GameActivity.getInstance().hideSplashscreen();
			}
		});

	}

	public void setIsLoading(boolean value)
	{
		GameActivity.getInstance().setLoading(value);
	}

	public void setUserQuality(int quality)
	{
		// The private, activity-scoped preferences file. commit() writes synchronously.
		SharedPreferences pref = GameActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putInt("user_quality", quality);
	    editor.commit();
	}

	public int getUserQuality()
	{
		SharedPreferences pref = GameActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		// -1 means no quality has been stored yet.
		return pref.getInt("user_quality", -1);
	}

	class ToastRunner implements Runnable {

		private String _text;

		public ToastRunner(String text) {
			_text = text;
		}

		@Override
		public void run() {
			Toast toast = Toast.makeText(GameActivity.getInstance(), _text, Toast.LENGTH_SHORT);
			toast.show();
		} 
	}
}
