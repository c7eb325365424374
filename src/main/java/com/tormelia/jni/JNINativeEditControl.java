/*
 * Lets a non-UI thread drive an edit-control dialog. Each public method posts a Runnable to the UI
 * thread and blocks until it has run, then returns any value the Runnable left in mStringResult or
 * mBoolResult. Initialize must come first, because every other method skips the dialog work while
 * no dialog has been created.
 */
package com.tormelia.jni;

import android.app.FragmentManager;

import com.tormelia.game.GameActivity;
import com.tormelia.game.NativeEditControlDialogFragment;

public class JNINativeEditControl {
	private NativeEditControlDialogFragment mDialog;
	
	private String mStringResult;
	private boolean mBoolResult;
	
	/**
	 * The caller holds the Runnable's monitor from posting it until wait releases it, and the
	 * Runnable notifies under the same monitor, so the notify cannot happen before the wait
	 * begins. If the wait is interrupted, it returns early, possibly before the Runnable has run.
	 */
	private void RunOnUiThreadAndWait(Runnable runnable)
	{
		synchronized(runnable)
		{
			try 
			{
				GameActivity.getInstance().runOnUiThread(runnable);
				runnable.wait();
			}
			catch (InterruptedException e)
			{
				//Nothing to do here.
			}
		}
	}
	
	private void UnblockCallingThread(Runnable runnable) 
	{
		synchronized(runnable)
		{
			runnable.notify();
		}
	}
	
	public void Initialize(final JNIFontDescription fontDesc, final JNITextFormat textFormat)
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				mDialog = NativeEditControlDialogFragment.newInstance("");
				mDialog.InitializeNativeControl(fontDesc, textFormat);
				UnblockCallingThread(this);
			}
		});
	}
	
	/**
	 * Dismisses the dialog without clearing mDialog, so later calls still act on the dismissed
	 * instance.
	 */
	public void RemoveFromActivity()
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
				{
					mDialog.dismiss();
				}
				UnblockCallingThread(this);
			}
		});
	}
	
	public boolean HasFocus()
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				mBoolResult = (mDialog != null && mDialog.isVisible() && mDialog.EditControl.hasFocus());
				UnblockCallingThread(this);
			}
		});
		return mBoolResult;
	}
	
	public boolean SetFocus()
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null && mDialog.isVisible() && !mDialog.EditControl.hasFocus())
				{
					mDialog.EditControl.requestFocus();
				}
				// Always true, whether or not focus had to be requested.
				mBoolResult = true;
				UnblockCallingThread(this);
			}
		});
		return mBoolResult;
	}
	
	public boolean LoseFocus()
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null && mDialog.isVisible() && mDialog.EditControl.hasFocus())
				{
					mDialog.EditControl.clearFocus();
				}
				mBoolResult = true;
				UnblockCallingThread(this);
			}
		});
		return mBoolResult;
	}
	
	/**
	 * With no dialog, this returns the last value read, which is null before any read has
	 * succeeded.
	 */
	public String GetText()
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
				{
					mStringResult = mDialog.GetText();
				}
				UnblockCallingThread(this);
			}
		});
		return mStringResult;
	}
	
	public void SetText(final String text)
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
				{
					mDialog.SetText(text);
				}
				UnblockCallingThread(this);
			}
		});
	}
	
	public void SetPositionAndSize(final float x, final float y, final float width, final float height)
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
				{
					mDialog.SetPositionAndSize(x, y, width, height);
				}
				UnblockCallingThread(this);
			}
		});
	}
	
	public void SetVisible(final boolean visible)
	{
		RunOnUiThreadAndWait(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
				{
					if (visible)
					{
						FragmentManager fragmentManager = GameActivity.getInstance().getFragmentManager();
						// Shows the same dialog instance each time, under a fixed tag, unless it is
						// already shown.
						if (!mDialog.isAdded()) mDialog.show(fragmentManager, "native_edit_control");
					}
					else
					{
						// Hiding dismisses the dialog but keeps the instance, so a later
						// SetVisible(true) shows the same one again.
						mDialog.dismiss();
					}
				}
				UnblockCallingThread(this);
			}
		});
	}
}
