/*
 * Shows a frameless, transparent dialog with one EditText placed over a spot the game draws
 * itself, styles it from a font description and a text format, and keeps the typed text for the
 * game to read back. InitializeNativeControl and SetPositionAndSize have to run before the dialog
 * is shown, because onCreateView reads the fields they set. SetText and GetText work before and
 * after the view exists, going through mText when there is no field. Focus loss, the Done key,
 * cancel, stop and view teardown all pass through SaveTextForLater, which copies the field into
 * mText and calls the native ClearTextFocusElement.
 */
package com.tormelia.game;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormelia.jni.JNICapabilities;
import com.tormelia.jni.JNIFontDescription;
import com.tormelia.jni.JNITextFormat;
import com.tormelia.jni.JNITextUtils;

public class NativeEditControlDialogFragment extends DialogFragment {
	/**
	 * Last known text; GetText prefers the live field while one exists and falls back to this copy
	 * after the view is gone.
	 */
	private JNITextFormat mTextFormat;
	private JNIFontDescription mFontDesc;
	private String mText;

	/**
	 * Null until onCreateView runs; the frame that holds it is kept in View.
	 */
	public EditText EditControl;

	private float mWidth;
	private float mHeight;
	private float mX;
	private float mY;
	public FrameLayout View;

	public static NativeEditControlDialogFragment newInstance(String title)
	{
		NativeEditControlDialogFragment frag = new NativeEditControlDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		// Set before the dialog is created, since onCreateDialog takes the style's theme.
		frag.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

		return frag;
	}

	/**
	 * Must be called before the dialog is shown, since onCreateView reads both objects with no
	 * null check.
	 */
	public void InitializeNativeControl(JNIFontDescription fontDesc, JNITextFormat textFormat)
	{
		mFontDesc = fontDesc;
		mTextFormat = textFormat;
	}

	/**
	 * Before the view exists the text is only stored and onCreateView applies it; afterwards it
	 * replaces the field's contents at once.
	 */
	public void SetText(String text)
	{
		mText = text;
		if (EditControl != null) EditControl.setText(mText);
	}

	public String GetText()
	{
		if(EditControl != null) mText = EditControl.getText().toString();
		return mText;
	}

	private static float VerticalPositionAdjustment = -1.3333334f;

	public void SetPositionAndSize(float x, float y, float width, float height)
	{
		float screenDensity = GameActivity.getInstance().getResources().getDisplayMetrics().density;
		mX = x;
		// Shifts y up by 1.3333334 density units, e.g. y 200 at density 3.0 gives 196.
		mY = VerticalPositionAdjustment * screenDensity + y;
		mWidth = width;
		mHeight = height;
	}

	private static int HighlightColor = 0xFF2196F3;

	/**
	 * Does nothing until the field exists. Several exit paths call it, so the native call can run
	 * more than once for one dialog.
	 */
	private void SaveTextForLater()
	{
		if(EditControl != null)
		{
			mText = EditControl.getText().toString();
			ClearTextFocusElement();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		float screenDensity = JNICapabilities.getInstance().getScreenDensity();
		FrameLayout.LayoutParams editTextParams = new FrameLayout.LayoutParams((int)mWidth, (int)mHeight, Gravity.LEFT | Gravity.TOP);

		EditText editText = new EditText(GameActivity.getInstance());
		editText.setLayoutParams(editTextParams);
		editText.setHorizontallyScrolling(!mTextFormat.Multiline);
		if (!mTextFormat.Multiline)
		{
			editText.setMaxLines(1);
			editText.setPadding(0, 5, 0, 0);
		}
		else
		{
			editText.setPadding(0, 0, 0, 0);
		}
		// setTextSize takes sp, so PointSize is treated as pixels: 48 at density 3.0 gives 16 sp,
		// about 48 pixels at the default font scale.
		editText.setTextSize(mTextFormat.PointSize / screenDensity);
		editText.setTextColor(JNITextUtils.AsPackedColor(mFontDesc.FillColor.get(0).BrushColor));
		editText.setHighlightColor(HighlightColor);
		editText.setBackgroundColor(JNITextUtils.AsPackedColor(mFontDesc.BackgroundColor));
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// With select-all on focus, the first keystroke replaces the existing text.
		editText.setSelectAllOnFocus(true);
		// This replaces the background colour set from the font description just above, so the
		// field is drawn see-through.
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setText(mText);

		// Any other alignment value adds no bit for that axis.
		int gravity = 0;
		if(mTextFormat.HAlign == JNITextFormat.kHorizontalTextAlignment_Left) gravity |= Gravity.LEFT;
		else if(mTextFormat.HAlign == JNITextFormat.kHorizontalTextAlignment_Center) gravity |= Gravity.CENTER_HORIZONTAL;
		else if(mTextFormat.HAlign == JNITextFormat.kHorizontalTextAlignment_Right) gravity |= Gravity.RIGHT;
		if(mTextFormat.VAlign == JNITextFormat.kVerticalTextAlignment_Top) gravity |= Gravity.TOP;
		else if(mTextFormat.VAlign == JNITextFormat.kVerticalTextAlignment_Center) gravity |= Gravity.CENTER_VERTICAL;
		else if(mTextFormat.VAlign == JNITextFormat.kVerticalTextAlignment_Bottom) gravity |= Gravity.BOTTOM;

		editText.setGravity(gravity);

		int inputType = mTextFormat.OnlyNumbers ? InputType.TYPE_CLASS_NUMBER : (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		if (mTextFormat.Multiline) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		// Every field gets a password variation, masked when PasswordSecure is set and visible
		// otherwise; a plain single-line field ends up as text class with sentence caps,
		// auto-complete, visible password and no suggestions.
		inputType |= mTextFormat.PasswordSecure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

		editText.setInputType(inputType);

		Typeface font = FontCollection.get().GetTypeface(mFontDesc.Family);

		editText.setTypeface(font);

		// Returning null accepts input unchanged, so this fills either slot that has no rule.
		InputFilter voidFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				return null;
			}
		};

		InputFilter[] filterArray = {voidFilter, voidFilter};

		if(mTextFormat.LimitCharacterCount) filterArray[0] = new InputFilter.LengthFilter((int)mTextFormat.MaximumCharacterCount);
		if(!mTextFormat.Multiline)
		{
			filterArray[1] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// Line breaks typed or pasted into a single-line field become spaces, so a
					// break between two words turns into a space between them.
					return source.toString().substring(start, end).replaceAll("\n", " ");
				}
			};
		}

		editText.setFilters(filterArray);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					SaveTextForLater();
					dismiss();
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other actions fall through to the default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					SaveTextForLater();
					dismiss();
					return true;
				}
				return false;
			}
		});

		FrameLayout view = new FrameLayout(GameActivity.getInstance());
		view.setLayoutParams(editTextParams);

		view.addView(editText);

		// With a hardware keyboard the soft keyboard is not forced up on focus.
		boolean keyboardAlreadyVisible = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
		if(!keyboardAlreadyVisible)
		{
			// The field holds one listener, so this one hands focus loss on to the one set above.
			final View.OnFocusChangeListener saveOnFocusLoss = editText.getOnFocusChangeListener();
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					saveOnFocusLoss.onFocusChange(v, hasFocus);
					// Once focus loss has dismissed the dialog, Android may hand focus back to the
					// field, which then has no dialog.
					if(hasFocus && getDialog() != null)
					{
						getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		}

		EditControl = editText;
		View = view;

		// A touch outside cancels the dialog, which runs onCancel and saves the text.
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().getWindow().setGravity(Gravity.LEFT | Gravity.TOP);

		WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		p.x = (int)mX;
		p.y = (int)mY;
		p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		getDialog().getWindow().setAttributes(p);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Taking focus here selects the whole text and, without a hardware keyboard, sets the soft
		// keyboard to always visible through the wrapping listener.
		EditControl.requestFocus();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Window features must be requested before content is added, which is why this happens
		// while the dialog is being built.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
		windowParams.dimAmount = 0f;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getDialog().getWindow().setAttributes(windowParams);
	}

	@Override
	public void onStop() {
		SaveTextForLater();
		// The state-loss variant is used because onStop can come after the activity has saved its
		// state.
		dismissAllowingStateLoss();
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		SaveTextForLater();
		super.onDestroyView();
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		SaveTextForLater();
	}

	/**
	 * Implemented in native code, which must be loaded before any save path runs.
	 */
	public native void ClearTextFocusElement();
}
