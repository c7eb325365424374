/*
 * Drives JNINativeEditControl from an engine thread, the way the engine calls it, and checks the
 * dialog fragment tagged native_edit_control that holds the visible text field. The fragment
 * appears only once the control is made visible. GetText then reads what the player typed, and
 * hiding the control or calling LoseFocus saves the text and closes the field. The format flags
 * limit the length, turn newlines into spaces and choose a numeric input type.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.tormelia.game.FontCollection;
import com.tormelia.game.NativeEditControlDialogFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

public class NativeEditControlTest extends GameTestBase
{
	private JNINativeEditControl control;

	/**
	 * engine and engineDo run the call on a separate thread and idle the main looper until it
	 * returns; engineDo wraps a call that returns nothing.
	 */
	private <T> T engine(Callable<T> call) throws Exception
	{
		return callFromEngine(call);
	}

	private void engineDo(Runnable call) throws Exception
	{
		callFromEngine(() -> { call.run(); return null; });
	}

	private NativeEditControlDialogFragment field()
	{
		// Returns null until the control has been made visible, as the first test checks after
		// SetText.
		return (NativeEditControlDialogFragment) activity.getFragmentManager().findFragmentByTag("native_edit_control");
	}

	private void initialize(JNITextFormat format) throws Exception
	{
		// The font needs a fill colour and Finalize before Initialize; its Family is the name the
		// typeface is looked up under in FontCollection.
		JNIFontDescription font = new JNIFontDescription();
		font.Name = "Field";
		font.Family = "Field Mono";
		font.Filename = "Mono.ttf";
		font.AddFillColor(new int[] {20, 20, 20, 255}, 0);
		font.Finalize();
		format.PointSize = 16;
		control = new JNINativeEditControl();
		engineDo(() -> control.Initialize(font, format));
	}

	@Test
	public void theEngineEditsTextThroughTheField() throws Exception
	{
		initialize(new JNITextFormat());
		engineDo(() -> control.SetText("abc"));
		assertEquals("abc", engine(control::GetText));
		assertNull(field());

		engineDo(() -> control.SetPositionAndSize(10, 20, 200, 40));
		engineDo(() -> control.SetVisible(true));
		engineDo(() -> control.SetVisible(true));
		NativeEditControlDialogFragment field = field();
		assertTrue(field.isVisible());
		assertEquals("abc", field.EditControl.getText().toString());
		assertSame(FontCollection.get().GetTypeface("Field Mono"), field.EditControl.getTypeface());
		// The width of 200 is the one given to SetPositionAndSize.
		assertEquals(200, field.EditControl.getLayoutParams().width);
		assertTrue(engine(control::HasFocus));
		assertTrue(engine(control::SetFocus));

		// Text typed into the field is what GetText returns, both while the field is shown and
		// after it is hidden.
		field.EditControl.setText("typed by the player");
		assertEquals("typed by the player", engine(control::GetText));
		engineDo(() -> control.SetVisible(false));
		idle();
		assertFalse(field.isVisible());
		// Hiding the field sends ClearTextFocusElement to the engine.
		assertTrue(engineLog().contains("ClearTextFocusElement"));
		assertEquals("typed by the player", engine(control::GetText));
		assertFalse(engine(control::HasFocus));
		// Focus leaving the field saves and closes it too.
		engineDo(() -> control.SetVisible(true));
		assertTrue(engine(control::LoseFocus));
		assertFalse(field.isVisible());
		engineDo(control::RemoveFromActivity);
	}

	@Test
	public void singleLineLimitsAndInputTypes() throws Exception
	{
		JNITextFormat format = new JNITextFormat();
		format.LimitCharacterCount = true;
		format.MaximumCharacterCount = 8;
		format.OnlyNumbers = true;
		initialize(format);
		engineDo(() -> control.SetVisible(true));
		idle();
		NativeEditControlDialogFragment field = field();
		// Newlines become spaces and the text is cut to 8 characters: "12\n34\n5678" becomes "12
		// 34 56".
		field.EditControl.setText("12\n34\n5678");
		assertEquals("12 34 56", field.EditControl.getText().toString());
		int type = field.EditControl.getInputType();
		// OnlyNumbers gives the number input class, and single-line mode leaves the multi-line
		// flag unset.
		assertEquals(InputType.TYPE_CLASS_NUMBER, type & InputType.TYPE_MASK_CLASS);
		assertEquals(0, type & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}
}
