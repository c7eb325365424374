/*
 * Measures the device once, at the first getInstance, and turns the readings into a graphics tier
 * and texture flags for the game to query. The constructor reads real display metrics and total
 * RAM, then setGraphicsQuality weighs RAM, core count and CPU frequency to pick the tier. For a
 * low tier with little RAM per pixel it shrinks the stored pixel size and density and keeps the
 * true size in the screen width and height, so getters called afterwards report the reduced
 * values.
 */
package com.tormelia.jni;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.tormelia.game.GameActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class JNICapabilities
{
	private static JNICapabilities _instance = null;
	private eGraphicsQuality _graphicsQuality;
	private int _screenWidth;
	private int _screenHeight;

	/**
	 * Language code taken when the instance is built; only onLocaleChanged replaces it.
	 */
	private String currentLocale = Locale.getDefault().getLanguage();

	private int _pixelWidth;
	private int _pixelHeight;
	private int _dpi;
	private float _density;
	/**
	 * Diagonal in inches, from pixel counts over dpi.
	 */
	private double _screenDiagonal;

	private long _totalRAM;
	private int _bpp;

	private boolean _shouldUseHighDefTextures;
	private boolean _canUseHighDefTextures;
	private boolean _useResampledTextures;
	private boolean _needsToResize;
	private boolean _supportsGL2;

	private int _highQualityRAMLimit;
	private int _highQualityCoreLimit;
	private int _highQualityMHzLimit;

	private int _mediumQualityRAMLimit;
	private int _mediumQualityCoreLimit;
	private int _mediumQualityMHzLimit;

	@SuppressLint("NewApi")
	protected JNICapabilities(boolean supportsGL2)
	{
		_supportsGL2 = supportsGL2;

		GameActivity activity = GameActivity.getInstance();

		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getRealMetrics(outMetrics);

		_pixelWidth = outMetrics.widthPixels;
		_pixelHeight = outMetrics.heightPixels;
		_dpi = outMetrics.densityDpi;
		_density = outMetrics.density;

		// E.g. 1080 by 1920 at 480 dpi is 2.25 by 4 inches, a diagonal near 4.59, below the 6.5
		// tablet threshold.
		double x = (double)_pixelWidth / outMetrics.densityDpi, y = (double)_pixelHeight / outMetrics.densityDpi;
		_screenDiagonal = Math.sqrt((x * x) + (y * y));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ActivityManager activityManager = (ActivityManager) GameActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			MemoryInfo mi = new MemoryInfo();
			activityManager.getMemoryInfo(mi);
			_totalRAM = mi.totalMem;
		}
		else
		{
			try
			{
				// The first meminfo line's second field is in kB, hence the times 1024; a read
				// failure leaves RAM at 0, which yields the low tier.
				BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
				_totalRAM = Long.valueOf(reader.readLine().split("\\s+")[1]) * 1024;
				reader.close();
			}
			catch (IOException e) { }
		}

		_bpp = 16;
		_shouldUseHighDefTextures = true;
		_canUseHighDefTextures = false;
		_useResampledTextures = false;
		_needsToResize = false;

		_highQualityRAMLimit = 2800;
		_highQualityCoreLimit = 4;
		_highQualityMHzLimit = 2000;

		_mediumQualityRAMLimit = 1800;
		_mediumQualityCoreLimit = 2;
		_mediumQualityMHzLimit = 1500;

		// Runs last because it reads the pixel size, RAM and limits set above.
		setGraphicsQuality();
	}

	public static JNICapabilities getInstance()
	{
		if (_instance == null)
		{
			_instance = new JNICapabilities(true);
		}
		return _instance;
	}

	public int getPixelWidth()
	{
		return _pixelWidth;
	}

	public int getPixelHeight()
	{
		return _pixelHeight;
	}

	public int getDPI()
	{
		return _dpi;
	}

	public int getDPIScaleFactor()
	{
		// Resampled textures use 0.35 of the dpi; otherwise 160 to 239 dpi uses 0.55, 240 and up
		// 0.35, and below 160 uses 0.80, e.g. 480 dpi gives 168 and 200 gives 110.
		return _useResampledTextures ? (int) (_dpi * 0.35) : _dpi >= 160 && _dpi < 240 ? (int) (_dpi * 0.55) : _dpi >= 240 ? (int) (_dpi * 0.35) : (int) (_dpi * 0.80);
	}

	public boolean deviceSupportsGL2()
	{
		return _supportsGL2;
	}

	public int getOSVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public int getDeviceType()
	{
		return 0;
	}

	private String getPlayStoreVersionName()
	{
		return "";
	}

	public boolean isAppUpgradeAvailable()
	{
		return false;
	}

	public String getDeviceTypeString()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-sensitive; a model name already starting with the manufacturer
		// is returned as is.
		if (!model.startsWith(manufacturer))
		{
			model = manufacturer + " " + model;
		}

		return model;
	}

	public boolean isTablet()
	{
		return _screenDiagonal >= 6.5;
	}


	public long getTotalRAM()
	{
		return _totalRAM;
	}

	public long getAvailableRAM()
	{
		MemoryInfo mi = new MemoryInfo();
		ActivityManager activityManager = (ActivityManager) GameActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return mi.availMem;
	}

	public int getNumberOfCores()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public int getBitsPerPixel()
	{
		return _bpp;
	}

	public boolean canUseHighDefTextures() {
		return _canUseHighDefTextures;
	}

	public boolean isUsingHighDefTextures() {
		return _canUseHighDefTextures && _shouldUseHighDefTextures;
	}

	public boolean isUsingResampledTextures() {
		return _useResampledTextures;
	}

	public float getScreenDensity()
	{
		return _density;
	}

	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) GameActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	public boolean isNetworkAvailableViaWifi()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) GameActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network[] networks = connectivityManager.getAllNetworks();
		for (Network network: networks)
		{
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			// True as soon as any connected Wi-Fi network is found; networks with no info are
			// skipped.
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())
			{
				return true;
			}
		}

		return false;
	}

	public int getMaxCPUFreqMHz()
	{
		int result = -1;
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			String line = reader.readLine();
			// The file holds kHz, so dividing by 1000 gives MHz; -1 is returned when the file
			// can't be read.
			result = Integer.parseInt(line) / 1000;
			reader.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * High needs at least 2800 MB and either more than 4 cores or exactly 4 at 2000 MHz or faster.
	 * Medium needs at least 1800 MB, either more than 2 cores or exactly 2 at 1500 MHz or faster,
	 * and at least 1 MB per pixel of the longer side. A frequency of -1 fails only the
	 * exact-core-count checks.
	 */
	public void setGraphicsQuality()
	{
		int longerSide = Math.max(_pixelWidth, _pixelHeight);
		// Integer division truncates to whole megabytes before the float conversion, e.g.
		// 3,000,000,000 bytes gives 2861.
		float mbRAM = _totalRAM / 1048576;
		// Megabytes of RAM per pixel of the longer side, e.g. 2861 over 1920 is about 1.49.
		float pixelRAMRelation = mbRAM / longerSide;
		int numCores = getNumberOfCores();
		int maxCPUFreq = getMaxCPUFreqMHz();

		// Set on its own, apart from the tier chosen below.
		if (longerSide <= 480) { _useResampledTextures = true; }

		if(mbRAM >= _highQualityRAMLimit && (numCores > _highQualityCoreLimit || (numCores == _highQualityCoreLimit && maxCPUFreq >= _highQualityMHzLimit)))
		{
			_canUseHighDefTextures = true;
			_graphicsQuality = eGraphicsQuality.kGraphicsQuality_High;
			Log.i("", "Using HIGH quality graphics.");
		}
		else if(mbRAM >= _mediumQualityRAMLimit && (numCores > _mediumQualityCoreLimit || (numCores == _mediumQualityCoreLimit && maxCPUFreq >= _mediumQualityMHzLimit)) && pixelRAMRelation >= 1.0)
		{
			_graphicsQuality = eGraphicsQuality.kGraphicsQuality_Medium;
			Log.i("", "Using MEDIUM quality graphics.");
		}
		else
		{
			_graphicsQuality = eGraphicsQuality.kGraphicsQuality_Low;
			Log.i("", "Using LOW quality graphics.");

			// Only here are the screen width and height filled in; otherwise they stay 0.
			if(pixelRAMRelation < 1.0)
			{
				_needsToResize = true;
				_screenHeight = _pixelHeight;
				_screenWidth = _pixelWidth;

				float aspectRatio = ((float) _screenWidth) / _screenHeight;

				// The height, not the longer side, is capped at 1080 and width follows the aspect
				// ratio, e.g. 1440 by 2560 at density 3.5 becomes 607 by 1080 with density about
				// 1.48. A second call would scale from these reduced values.
				_pixelHeight = Math.min(_pixelHeight, 1080);
				_pixelWidth = (int) (_pixelHeight * aspectRatio);
				_density = (_density / _screenHeight) * _pixelHeight;
			}
		}

	}

	public int getGraphicsQuality()
	{
		// Low, Medium and High map to 0, 1 and 2 in declaration order, so reordering the enum
		// changes what callers get.
		return _graphicsQuality.ordinal();
	}

	public boolean needsToResize(){
		return _needsToResize;
	}

	public int getScreenWidth(){
		return _screenWidth;
	}

	public int getScreenHeight(){
		return _screenHeight;
	}

	public String getCurrentLocaleIdentifier() {
		return currentLocale;
	}

	public void onLocaleChanged(String newLocale) {
		currentLocale = newLocale;
	}

	private enum eGraphicsQuality
	{
		kGraphicsQuality_Low,
		kGraphicsQuality_Medium,
		kGraphicsQuality_High
	}
}
