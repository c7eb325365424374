/*
 * Declares native entry points and a lazily created singleton that records when the memory manager
 * has finished and how many leaks it reported, so other code can poll for them.
 */
package com.tormelia.jni;

public class JNIFunctions
{
	public native void beginNativeProfiling();
	public native void endNativeProfiling();
	public native void onLowMemory(boolean signalMemoryManagerDone);
	public native void shutdown();
	
	private static JNIFunctions _instance = null;
	public static JNIFunctions getInstance()
	{
		if (_instance == null)
		{
			_instance = new JNIFunctions();
		}
		
		return _instance;
	}
	
	public JNIFacebook getFacebook()
	{
		return JNIFacebook.getInstance();
	}
	
	private boolean _memoryManagerDone = false;
	private int _numMemoryLeaks = 0;
	/**
	 * The leak count is stored before the done flag is set; getNumMemoryLeaks widens it from int
	 * to long.
	 */
	public void signalMemoryManagerDone(int numMemoryLeaks)
	{
		_numMemoryLeaks = numMemoryLeaks;
		_memoryManagerDone = true;
	}
	public boolean isMemoryManagerDone()
	{ return _memoryManagerDone; }
	public long getNumMemoryLeaks()
	{ return _numMemoryLeaks; }

	/**
	 * Protected, so instances come from getInstance or a subclass.
	 */
	protected JNIFunctions()
	{
	}
	
	public static native boolean isDistribution();
	public static native boolean isSubmission();
}
