package com.tormelia.game;

import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * The typefaces the game registered, by family. Font files are loaded from the APK's assets.
 */
public class FontCollection
{
	private static FontCollection _instance = null;

	private HashMap<String, Typeface> _typefaces = new HashMap<String, Typeface>();

	public static FontCollection get()
	{
		if (_instance == null)
		{
			_instance = new FontCollection();
		}
		return _instance;
	}

	/**
	 * The typeface registered under family, else the one in the asset filename, registered under
	 * family. A file that can't be loaded gives null, so the default face is used.
	 */
	public Typeface GetTypeface(String family, String filename)
	{
		Typeface typeface = _typefaces.get(family);
		if (typeface == null && filename != null)
		{
			try
			{
				typeface = Typeface.createFromAsset(GameActivity.getInstance().getAssets(), filename);
				_typefaces.put(family, typeface);
			}
			catch (RuntimeException e)
			{
				Log.w(GameActivity.LogTag, "Could not load font " + filename + " for " + family, e);
			}
		}
		return typeface;
	}

	public Typeface GetTypeface(String family)
	{
		return _typefaces.get(family);
	}
}
