package com.flaregames.fieldrunners;

import android.os.Bundle;

import com.tormelia.game.GameActivity;
import com.tormelia.jni.JNICrashManager;

/**
 * The launcher activity: the game itself, with crash reporting started first thing.
 */
public class FROActivity extends GameActivity
{
	public static FROActivity getInstance()
	{
		return (FROActivity) GameActivity.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JNICrashManager.getInstance().init();
	}
}
