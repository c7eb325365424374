/*
 * Lays out a string, with optional rich text spans, inside a maximum box and renders it into an
 * ARGB bitmap. Initialize must run first. It builds the paints through PaintSet, measures with a
 * StaticLayout, and shrinks the point size when the text overflows and a PointSizeLimit is set. It
 * then records the bitmap size, the aligned position inside the box and the layouts to draw.
 * GetTexture and the getActual accessors only read that state. GetTexture draws the shadow layout,
 * then the main layout, then the outline layout over a background colour, and CustomTypefaceSpan
 * lets rich text runs switch font family.
 */
package com.tormelia.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;

import com.tormelia.game.FontCollection;

public class JNITextLayout {

    private String          mText;
    private JNITextFormat   mTextFormat;
    private JNIFontDescription mFontDesc;
    private PaintSet mPaintSet;
    /**
     * Ratio of the requested point size to the font description's default size, used to scale the
     * description's padding.
     */
    private float   mScaleFactor;
    /**
     * Both maxima are clamped to at least 1 in Initialize, so the divisions and clamps below never
     * see zero or negative sizes.
     */
    private float   mMaxWidth;
    private float   mMaxHeight;
    /**
     * Size of the bitmap to create; its left edge sits at mPadding so the translate in GetTexture
     * leaves a left margin.
     */
    private RectF   mBmpBounds;
    /**
     * Where the bitmap lands inside the max box after alignment, reported through the getActual
     * accessors.
     */
    private RectF   mActualBounds;

    /**
     * Fixed extra pixels added to the scaled font padding before rounding up.
     */
    static private float ExtraPadding = 2.0f;
    /**
     * Horizontal margin on each side of the text, forced to 0 when the box is narrower than twice
     * its value.
     */
    private float   mPadding;

    /**
     * These read mActualBounds, which is only set by Initialize.
     */
    public float getActualTop() { return mActualBounds.top; }
    public float getActualLeft() { return mActualBounds.left; }
    public float getActualWidth() { return mActualBounds.width(); }
    public float getActualHeight() { return mActualBounds.height(); }

    /** Calculate the size of the bitmap we need to draw the text string with StaticLayout
    */
    private RectF CalcBmpBounds(StaticLayout measuringLayout) {
        // The bitmap always starts at the top; horizontally it starts one padding in so the text
        // has a left margin.
        float top = 0;
        float left = mPadding;
        float width = 0;

        if (!mTextFormat.Multiline) {
            // Single-line text is as wide as the smaller of the ellipsized width and the layout
            // width.
            width = Math.min(measuringLayout.getEllipsizedWidth(), measuringLayout.getWidth());
        }
        else {
            // Multiline support
            int lineCount = measuringLayout.getLineCount();
            Rect bounds = new Rect();
            // Multiline text takes the widest of the per-line bounds.
            for (int i=0; i < lineCount; ++i) {
                measuringLayout.getLineBounds(i, bounds);
                width = Math.max(width, bounds.width());
            }
        }
        // One more padding gives the right margin, so the right edge is text width plus two
        // paddings.
        width += mPadding;

        float height = measuringLayout.getHeight();

        // Deal with trying to draw too large of text to a buffer
        // First make sure x + width doesn't go over max width
        if (left + width > mMaxWidth) {
            // Clamp so the bitmap never reaches past the box: with mMaxWidth 100, padding 3 and
            // width 110, width becomes 97 and the right edge is 100.
            width = mMaxWidth - left;
        }

        // Now do the same with Y and height
        if (top + height > mMaxHeight) {
            height = mMaxHeight - top;
        }

        // Keep both sizes at least 1
        width = Math.max(width,1);
        // A floor of 1 keeps the later Bitmap.createBitmap call from getting a zero width or
        // height.
        height = Math.max(height,1);

        RectF bounds = new RectF(left, top, left + width, top + height);

        return bounds;
    }

    /**
     * Starts from the bitmap bounds and moves them to their aligned place inside the max box.
     */
    private RectF CalcActualBounds(StaticLayout measuringLayout) {
        RectF bounds = CalcBmpBounds(measuringLayout);

        // Defaults keep the text at the top-left, which covers left and top alignment.
        float top = 0.0f;
        float left = 0.0f;

        //Now do the alignment stuff
        if (!mTextFormat.Multiline) {
            // Horizontal alignment is applied here only for single-line text; multiline alignment
            // is done by the Layout.Alignment passed to StaticLayout.
            switch (mTextFormat.HAlign) {
                //Center text
                case JNITextFormat.kHorizontalTextAlignment_Center:
                    // Example: mMaxWidth 100 and a bitmap 60 wide give left 20.
                    left = (mMaxWidth - bounds.width()) / 2.0f;
                    break;
                //Right align text
                case JNITextFormat.kHorizontalTextAlignment_Right:
                    left = mMaxWidth - bounds.width();
                    break;
            }
        }
        // Vertical alignment applies to both single-line and multiline text.
        switch (mTextFormat.VAlign) {
            //Center text
            case JNITextFormat.kVerticalTextAlignment_Center:
                top = (mMaxHeight - bounds.height()) / 2.0f;
                break;
            //Bottom aligned text
            case JNITextFormat.kVerticalTextAlignment_Bottom:
                top = mMaxHeight - bounds.height();
                break;
        }

        // The bitmap bounds already start at mPadding, so subtracting it makes the final left
        // equal the computed one: bounds 3..63 offset by 17 become 20..80.
        left -= mPadding;
        bounds.offset(left, top);

        return bounds;
    }

    /** Initialize from the given arguments
     */
    public void Initialize(String text, JNITextFormat textFormat, JNIFontDescription fontDescription,
            float maxWidth, float maxHeight) {

        mText = text;
        mTextFormat = textFormat;
        mFontDesc = fontDescription;

        // Example: PointSize 24 over DefaultPointSize 16 gives 1.5.
        mScaleFactor = mTextFormat.PointSize / mFontDesc.DefaultPointSize;
        mMaxWidth = Math.max(1, maxWidth);
        mMaxHeight = Math.max(1, maxHeight);
        // Example: LeftRightPadding 4 at scale 1.5 gives ceil(2 + 6) = 8.
        mPadding = (float)Math.ceil((double) ExtraPadding + (mFontDesc.LeftRightPadding * mScaleFactor));

        // With padding 8, any box narrower than 16 drops the padding entirely.
        if (mMaxWidth < 2.0f * mPadding) {
            mPadding = 0;
        }

        // Create all the Android Paint objects for color, outline, and shadow
        mPaintSet = PaintSet.Create(fontDescription, textFormat);
        // All paints get the requested size before anything is measured.
        mPaintSet.SetTextSize(mTextFormat.PointSize);

        // textBounds is the whole box, used for the overflow test. inflatedTextBounds removes the
        // padding on both sides and is the target for fitting.
        Rect textBounds = new Rect(0, 0, (int)mMaxWidth, (int)mMaxHeight);
        Rect inflatedTextBounds = new Rect(0, 0, (int)(mMaxWidth - 2.0f * mPadding), (int)mMaxHeight);

        // Create the string that carries the rich text spans
        final SpannableString originalString = new SpannableString(mText);

        // This is the main paint object itself, so later SetTextSize calls also change the paint
        // used for the single-line width below.
        TextPaint measuringPaint = mPaintSet.main();

        // Any newline forces multiline mode, written on the caller's format object because
        // mTextFormat is the same reference.
        if (text.contains("\n")) {
            textFormat.Multiline = true;
        }

        // Spans are added only when rich text is on and the run list is non-empty.
        if (mTextFormat.RichText && mTextFormat.RunData != null && !mTextFormat.RunData.isEmpty()) {
            JNITextUtils.ApplyRichText(originalString, mTextFormat.RunData);
        }

        // Defaults: normal alignment, no ellipsizing and an ellipsize width of 0.
        Layout.Alignment halign = Layout.Alignment.ALIGN_NORMAL;
        TextUtils.TruncateAt ellipsizeAt = null;
        int ellipsize_with = 0;

        // Get alignment
        if (mTextFormat.Multiline) {
            // Only multiline text uses StaticLayout alignment; single-line text is positioned by
            // CalcActualBounds instead.
            switch (mTextFormat.HAlign) {
              case JNITextFormat.kHorizontalTextAlignment_Center:
                halign = Layout.Alignment.ALIGN_CENTER;
                break;
              case JNITextFormat.kHorizontalTextAlignment_Right:
                halign = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            }
        }
        else if (mTextFormat.Ellipsize) {
            // Ellipsizing applies only to single-line text; an unmatched EllipsizeAt leaves
            // ellipsizeAt null, so no ellipsis is drawn.
            switch (mTextFormat.EllipsizeAt) {
              case JNITextFormat.kEllipsizeAt_Start:
                ellipsizeAt = TextUtils.TruncateAt.START;
                break;
              case JNITextFormat.kEllipsizeAt_Middle:
                ellipsizeAt = TextUtils.TruncateAt.MIDDLE;
                break;
              case JNITextFormat.kEllipsizeAt_End:
                ellipsizeAt = TextUtils.TruncateAt.END;
                break;
            }
            // Never negative, since padding is either 0 or at most half of mMaxWidth.
            ellipsize_with = (int)(mMaxWidth - 2.0f * mPadding);
        }

        // First figure out if the font is too big.

        int measure_width = (int)Math.max(1, mMaxWidth - 2.0f * mPadding);
        // The measuring builder wraps at the box width minus padding on both sides, at least 1.
        JNITextUtils.StaticLayoutBuilder staticLayoutBuilder =
            new JNITextUtils.StaticLayoutBuilder(originalString, measuringPaint, measure_width,
                                    halign, ellipsizeAt, ellipsize_with);
        StaticLayout measuringLayout = staticLayoutBuilder.build();

        // Shrinking is considered only when a positive limit is set and the first layout overflows
        // the full box.
        if ((mTextFormat.PointSizeLimit > 0) &&
                JNITextUtils.layoutOverflows(measuringLayout,
                                     textBounds,
                                     mTextFormat.Multiline)) {
            // GetFittingPointSize steps a copy of the paint down until the layout fits the padded
            // bounds, and leaves that copy in the builder.
            float fittingSize = JNITextUtils.GetFittingPointSize(originalString,
                                                 mTextFormat,
                                                 inflatedTextBounds,
                                                 staticLayoutBuilder);
            // A size below the limit is rejected and the original size is kept. When accepted, all
            // paints take the new size and Ellipsize is cleared on the shared format, while the
            // ellipsize settings already captured above stay as they were.
            if (fittingSize >= mTextFormat.PointSizeLimit) {
                mTextFormat.Ellipsize = false;
                mPaintSet.SetTextSize(fittingSize);
                mTextFormat.PointSize = fittingSize;
            }
            // Puts the main paint back into the builder, because the fitting step left its
            // shrunken copy there; otherwise the next build would use that copy even when the fit
            // was rejected.
            staticLayoutBuilder.setPaint(mPaintSet.main());
        }

        // Multiline text wraps at the box width minus padding on both sides. Single-line text gets
        // its measured width, rich text runs included, plus padding so it stays on one line.
        int layoutWidth =
            (int)Math.max(1, mTextFormat.Multiline ? (mMaxWidth - 2.0f * mPadding)
                          : (Layout.getDesiredWidth(originalString, measuringPaint) + mPadding));
        // Example: a single line measuring 57.3 wide with padding 3 gives a layout width of 60.
        staticLayoutBuilder.setWidth(layoutWidth);
        StaticLayout actualStaticLayout = staticLayoutBuilder.build();

        // CalcActualBounds recomputes the bitmap bounds from the same layout, so both results
        // agree.
        mBmpBounds = CalcBmpBounds(actualStaticLayout);
        mActualBounds = CalcActualBounds(actualStaticLayout);

        Rect bounds = new Rect();
        // The first line's bounds become the area a gradient fill is stretched over.
        actualStaticLayout.getLineBounds(0, bounds);

        // AdaptTo only acts for gradient fills, setting a shader on the main paint.
        mPaintSet.AdaptTo(originalString, fontDescription, bounds);

        // The drawing layouts reuse the final width, alignment and ellipsize settings, so they
        // match what was measured.
        mLayoutSet = new LayoutSet(mPaintSet, originalString, layoutWidth, halign, ellipsizeAt, ellipsize_with);
    }

    /**
     * Requires Initialize; the bitmap size is mBmpBounds truncated to whole pixels.
     */
    public Bitmap GetTexture() {
        // create a bitmap that we can draw into
        Bitmap bmp = Bitmap.createBitmap((int)mBmpBounds.width(), (int)mBmpBounds.height(), Bitmap.Config.ARGB_8888);

        // Setup a canvas to draw into
        Canvas canvas = new Canvas(bmp);

        //Draw background color
        canvas.drawColor(JNITextUtils.AsPackedColor(mFontDesc.BackgroundColor));

        //Draw the actual text
        canvas.translate(mBmpBounds.left, mBmpBounds.top);
        // The translate shifts the origin by the left padding, so the layouts draw after the left
        // margin.
        mLayoutSet.draw(canvas);

        return bmp;
    }


    /**
     * Holds one StaticLayout per paint in the set, all sharing the same text, width, alignment and
     * ellipsizing so their glyphs line up.
     */
    private static class LayoutSet {
        private StaticLayout textLayout;
        private StaticLayout outlineTextLayout;
        private StaticLayout shadowTextLayout;
        /**
         * The outline and shadow layouts exist only when PaintSet created those paints; otherwise
         * they stay null.
         */
        public LayoutSet(PaintSet paintSet,
                         SpannableString originalString,
                         int layoutWidth,
                         Layout.Alignment halign,
                         TextUtils.TruncateAt ellipsizeAt,
                         int ellipsize_with) {

            textLayout = new StaticLayout(originalString,
                                          0,
                                          originalString.length(),
                                          paintSet.main(),
                                          layoutWidth,
                                          halign,
                                          1.0f,
                                          0.0f,
                                          false, //add padding
                                          ellipsizeAt,
                                          ellipsize_with);

            // Render outline text if we need to
            if (paintSet.outline() != null) {
                outlineTextLayout = new StaticLayout(originalString,
                                                     0,
                                                     originalString.length(),
                                                     paintSet.outline(),
                                                     layoutWidth,
                                                     halign,
                                                     1.0f,
                                                     0.0f,
                                                     false, //add padding
                                                     ellipsizeAt,
                                                     ellipsize_with);
            }

            if (paintSet.shadow() != null) {
                shadowTextLayout = new StaticLayout(originalString,
                                                    0,
                                                    originalString.length(),
                                                    paintSet.shadow(),
                                                    layoutWidth,
                                                    halign,
                                                    1.0f,
                                                    0.0f,
                                                    false, //add padding
                                                    ellipsizeAt,
                                                    ellipsize_with);
            }
        }

        /**
         * Drawing order gives the stacking: shadow underneath, then the main text, then the
         * outline on top.
         */
        public void draw(Canvas canvas) {
            if (shadowTextLayout != null) {
                shadowTextLayout.draw(canvas);
            }
            textLayout.draw(canvas);
            if (outlineTextLayout != null) {
                outlineTextLayout.draw(canvas);
            }
        }
    }
    /**
     * Null until Initialize runs; GetTexture depends on it.
     */
    private LayoutSet mLayoutSet;

    /**
     * Span that swaps in a typeface looked up by family from FontCollection, applied both when
     * text is measured and when it is drawn.
     */
    public static class CustomTypefaceSpan extends TypefaceSpan {
        private Typeface mTypeface;
        public CustomTypefaceSpan(String family) {
            super("");
            // The lookup may return null, in which case the span leaves the paint unchanged.
            mTypeface = FontCollection.get().GetTypeface(family);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint);
        }

        /**
         * Styles the paint's current typeface asks for but the custom typeface lacks are faked.
         * For example, a bold italic current style (3) with a bold-only typeface (1) gives 3 & ~1
         * = 2, so only italic is faked by skewing.
         */
        private void applyCustomTypeFace(Paint paint) {
            if (mTypeface != null) {
                Typeface oldStyle = paint.getTypeface();
                int switchedStyle = 0;
                if (oldStyle != null) {
                    switchedStyle = oldStyle.getStyle();
                }
                switchedStyle = switchedStyle & ~mTypeface.getStyle();

                if ((switchedStyle & Typeface.BOLD) != 0) {
                    paint.setFakeBoldText(true);
                }

                if ((switchedStyle & Typeface.ITALIC) != 0) {
                    paint.setTextSkewX(-0.25f);
                }

                paint.setTypeface(mTypeface);
            }
        }
    }
}
