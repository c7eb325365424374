/*
 * Holds one shared instance, created lazily by the first getInstance call.
 */
package com.tormelia.jni;

public class JNIAdManager
{
	private static JNIAdManager _instance = null;

	protected JNIAdManager()
	{
	}

	public static JNIAdManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new JNIAdManager();
		}
		return _instance;
	}

	public void ShowInterstitial()
	{
	}

}
