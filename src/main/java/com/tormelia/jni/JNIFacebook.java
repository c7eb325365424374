package com.tormelia.jni;

/**
 * Lazily created singleton that JNIFunctions.getFacebook hands to the native side.
 */
public class JNIFacebook
{
	private static JNIFacebook _instance = null;

	protected JNIFacebook()
	{
	}

	public static JNIFacebook getInstance()
	{
		if (_instance == null)
		{
			_instance = new JNIFacebook();
		}
		return _instance;
	}
}
