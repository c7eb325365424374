/*
 * Carries text layout and input options to native code, with integer constants for the alignment,
 * ellipsis-position and rich-text feature fields. Rich-text styling is a list of runs, each tying
 * a font, fill color and feature mask to a character range.
 */
package com.tormelia.jni;

import java.util.ArrayList;

public class JNITextFormat {
  public static final int kHorizontalTextAlignment_Left = 0;
  public static final int kHorizontalTextAlignment_Center = 1;
  public static final int kHorizontalTextAlignment_Right = 2;

  public static final int	kVerticalTextAlignment_Top = 0;
  public static final int	kVerticalTextAlignment_Center = 1;
  public static final int	kVerticalTextAlignment_Bottom = 2;

  public int HAlign;
  public int VAlign;
  public boolean Multiline;
  public boolean Ellipsize;
  public int EllipsizeAt;
  public boolean PasswordSecure;
  public boolean OnlyNumbers;
  public boolean RichText;
  public ArrayList<RichTextRun> RunData = new ArrayList<JNITextFormat.RichTextRun>();
  
  public float PointSize;
  public float PointSizeLimit;
  
  public boolean LimitCharacterCount;
  public long MaximumCharacterCount;
  
  public final static int kEllipsizeAt_Start  = 0;
  public final static int kEllipsizeAt_Middle = 1;
  public final static int kEllipsizeAt_End    = 2;
  
  /**
   * Features are bit flags combined with OR; bold plus underline is 2 | 8 = 10.
   */
  public final static int kRichTextFeature_Font = 1;
  public final static int kRichTextFeature_Bold = 2;
  public final static int kRichTextFeature_Italic = 4;
  public final static int kRichTextFeature_Underline = 8;
  public final static int kRichTextFeature_Fill = 16;
  
  /**
   * An inner (non-static) class, so each run is created from a JNITextFormat instance, as
   * AddRichTextRun does.
   */
  public class RichTextRun {
    public String FontFamily;
    public int[] FillColor = { 0, 0, 0, 255 };
    public long StartIndex;
    public long EndIndex;
    public int Features;
  }
  
  public void AddRichTextRun(String inFontFamily, int[] inFillColor, long startIndex, long endIndex, int features) {
    RichTextRun run = new RichTextRun();
    run.FontFamily = inFontFamily;
    // Stores the caller's array itself in place of the four-value default.
    run.FillColor = inFillColor;
    run.StartIndex = startIndex;
    run.EndIndex = endIndex;
    run.Features = features;
    
    RunData.add(run);
  }
}
