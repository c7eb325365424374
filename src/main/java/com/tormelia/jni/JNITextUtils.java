package com.tormelia.jni;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;

public class JNITextUtils {

    /**
     * Common method for making an int-based packed color from an RGBA array
     * @param color - a 4 element (rgba) array with the values in the range of 0 - 255
     * @return - a 32 bit packed representation in ARGB order.
     */
    public static int AsPackedColor(int[] color) {
        // Input order is r, g, b, a. Values are not masked, so anything outside 0 to 255 spills
        // into other channels. e.g. {255, 0, 0, 128} gives 0x80FF0000.
        return  (color[3] << 24) |
                (color[0] << 16) |
                (color[1] << 8 ) |
                 color[2];
    }

    /** Add spans to the given spannable string according to the rich text run format
     * @param originalString - The string to augment with spans
     * @param runData - an array list of rich text run data.
     */
    public static void ApplyRichText(SpannableString originalString, ArrayList<JNITextFormat.RichTextRun> runData) {
        // Text inserted at a span's edges does not join the span.
        final int SPAN_FLAGS = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        final int BOLD_ITALIC = JNITextFormat.kRichTextFeature_Bold | JNITextFormat.kRichTextFeature_Italic;
        //For every run, check if the Features flag has any data

        for (int i=0; i<runData.size(); ++i) {
            JNITextFormat.RichTextRun run = runData.get(i);

            int start = (int)run.StartIndex;
            // EndIndex is inclusive but setSpan's end is exclusive, e.g. indices 0 to 4 cover
            // characters 0 to 4 with end 5.
            int end = (int)run.EndIndex + 1;      //Note EndIndex needs +1 on it to work

            //font family
            if ((run.Features & JNITextFormat.kRichTextFeature_Font) == JNITextFormat.kRichTextFeature_Font) {
                originalString.setSpan(new JNITextLayout.CustomTypefaceSpan(run.FontFamily), start, end, SPAN_FLAGS);
            }

            //Bold, italic
            if ((run.Features & BOLD_ITALIC) == JNITextFormat.kRichTextFeature_Bold) {
                originalString.setSpan(new StyleSpan(Typeface.BOLD), start, end, SPAN_FLAGS);
            }
            if ((run.Features & BOLD_ITALIC) == JNITextFormat.kRichTextFeature_Italic) {
                originalString.setSpan(new StyleSpan(Typeface.ITALIC), start, end, SPAN_FLAGS);
            }
            if ((run.Features & BOLD_ITALIC) == BOLD_ITALIC) {
                originalString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, SPAN_FLAGS);
            }

            //Other effects
            if ((run.Features & JNITextFormat.kRichTextFeature_Underline) == JNITextFormat.kRichTextFeature_Underline) {
                originalString.setSpan(new UnderlineSpan(), start, end, SPAN_FLAGS);
            }
            if ((run.Features & JNITextFormat.kRichTextFeature_Fill) == JNITextFormat.kRichTextFeature_Fill) {
                originalString.setSpan(new ForegroundColorSpan(AsPackedColor(run.FillColor)), start, end, SPAN_FLAGS);
            }
        }
    }

    /* Return true if the text string will overflow the bounds in either the horizontal
     * or vertical directions. Especially useful in determining if a point size update
     * is needed. If multiline is true, the layout width is compared against the bounds;
     * otherwise the measured width of the single line is compared against the layout width.
     * @param layout - The layout
     * @param bounds - The bounds
     * @param multiline - Whether or no the text can have newlines and thus wrap
     * @return - True if given either the size of the text in the layout, and the
     * bounds, the text will overflow.
     */
    public static boolean layoutOverflows(StaticLayout layout,
                                          Rect bounds,
                                          boolean multiline) {
        boolean overflow_h = false;
        // Multiline compares the layout width with the bounds. Single-line compares the text's
        // width, rich text runs included, with the layout's own width.
        if (multiline) {
            if (layout.getWidth() > bounds.width()) {
                overflow_h = true;
            }
        } else {
            if (Layout.getDesiredWidth(layout.getText(), layout.getPaint()) > layout.getWidth()) {
                overflow_h = true;
            }
        }

        boolean overflow_v = false;
        // Either direction overflowing counts as overflow.
        if (layout.getHeight() > bounds.height()) {
            overflow_v = true;
        }

        return overflow_h || overflow_v;
    }

    /* Return the point size that would allow the given text to fit inside the
     * bounds.
     * @param text - The text being checked.
     * @param textFormat - The settings used, such as if the text can be multiline
     * @param bounds - The bounds the text needs to fit into
     * @param measuringLayoutBuilder - The builder of the layout that is used to measure the text
     * @return - The fitting point size. This may be lower than the current point size.
     */
    public static float GetFittingPointSize(CharSequence text,
                                            JNITextFormat textFormat,
                                            Rect bounds,
                                            StaticLayoutBuilder measuringLayoutBuilder) {

        // Sizes are changed on a copy so the caller's paint keeps its size. The builder keeps
        // holding the copy afterwards, so callers must restore their paint.
        TextPaint paint = new TextPaint(measuringLayoutBuilder.getPaint());
        measuringLayoutBuilder.setPaint(paint);
        float pointSize = paint.getTextSize();
        StaticLayout measuringLayout = measuringLayoutBuilder.build();

        while (layoutOverflows(measuringLayout,
                               bounds,
                               textFormat.Multiline) &&
               pointSize > 1) {
            // Slowly scale down if it overflows...
            pointSize -= Math.max(pointSize * 0.05, 0.5);
            paint.setTextSize(pointSize);
            measuringLayout = measuringLayoutBuilder.build();
        }

        return pointSize;
    }

    /**
     * Keeps the layout parameters so a new StaticLayout can be built after the paint or width
     * changes. build never reuses a previous layout.
     */
    public static class StaticLayoutBuilder {
        private CharSequence mText;
        private TextPaint mPaint;
        private int mWidth;
        private Layout.Alignment mHAlign;
        private TextUtils.TruncateAt mEllipsizeAt;
        private int mEllipsizeWidth;
        public StaticLayoutBuilder(CharSequence text,
                                   TextPaint paint,
                                   int width,
                                   Layout.Alignment halign,
                                   TextUtils.TruncateAt ellipsizeAt,
                                   int ellipsizeWidth) {
            mText = text;
            mPaint = paint;
            mWidth = width;
            mHAlign = halign;
            mEllipsizeAt = ellipsizeAt;
            mEllipsizeWidth = ellipsizeWidth;
        }
        public StaticLayout build() {
            return new StaticLayout(mText, 0, mText.length(), mPaint, mWidth,
                                    mHAlign, 1.0f, 0.0f, false, mEllipsizeAt, mEllipsizeWidth);
        }

        public TextPaint getPaint() {
            return mPaint;
        }

        public void setPaint(TextPaint newPaint) {
            mPaint = newPaint;
        }

        public void setWidth(int newWidth) {
            mWidth = newWidth;
        }
    }
}
