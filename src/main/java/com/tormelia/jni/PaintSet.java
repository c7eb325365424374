/*
 * Builds and holds up to three TextPaints for one text style: main, outline and shadow.
 * JNITextLayout makes one StaticLayout per paint. Create decides which paints exist: the main
 * paint fills, or strokes when there is only an outline. A separate outline paint exists only with
 * both fill and outline. A shadow paint exists only with HasShadow and may be the main paint
 * object itself. SetTextSize keeps all sizes in step, and AdaptTo adds a gradient shader once the
 * text bounds are known.
 */
package com.tormelia.jni;

import android.annotation.TargetApi;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

import com.tormelia.game.FontCollection;

public class PaintSet {

    TextPaint main() { return mMainPaint; }
    TextPaint outline() { return mOutlinePaint; }
    TextPaint shadow() { return mShadowPaint; }

    public static PaintSet Create(JNIFontDescription fontDescription, JNITextFormat textFormat)
    {
        // Scales stroke widths and shadow offsets in proportion to the requested point size.
        float scaleFactor = textFormat.PointSize / fontDescription.DefaultPointSize;
        TextPaint outlinePaint = null;
        TextPaint shadowPaint = null;

        TextPaint basePaint = CreateDefaultPaint(fontDescription, textFormat);
        // The main paint is the base paint object, not a copy.
        TextPaint mainPaint = basePaint;

        if (fontDescription.HasFill) {
            mainPaint.setStyle(Paint.Style.FILL);
            // A single stop is a solid colour. Two or more stops are left for AdaptTo's gradient,
            // and zero stops keep the paint's default colour.
            if (fontDescription.FillColor.size() == 1) {
                int color = JNITextUtils.AsPackedColor(fontDescription.FillColor.get(0).BrushColor);
                mainPaint.setColor(color);
            }
        } else if (fontDescription.HasOutline) {
            // With only an outline, the main paint draws strokes in the outline's colour and width.
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setColor(JNITextUtils.AsPackedColor(fontDescription.OutlineColor));
            // Example: OutlineWidth 4 at scale 1.5 gives a stroke width of 3.
            mainPaint.setStrokeWidth(fontDescription.OutlineWidth * scaleFactor * 0.5f);
        }

        if (fontDescription.HasFill && fontDescription.HasOutline) {
            // A separate stroke paint keeps the fill paint's style intact; round caps and joins
            // smooth the stroke corners.
            outlinePaint = CreateDefaultPaint(fontDescription, textFormat);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setColor(JNITextUtils.AsPackedColor(fontDescription.OutlineColor));
            outlinePaint.setStrokeCap(Paint.Cap.ROUND);
            outlinePaint.setStrokeJoin(Paint.Join.ROUND);
            outlinePaint.setStrokeWidth(fontDescription.OutlineWidth * scaleFactor * 0.5f);
        }

        if (fontDescription.HasShadow) {
            // By default the shadow paint is the main paint object itself, so the shadow layer is
            // set on the main paint too.
            shadowPaint = basePaint;
            // Gradient fills get a separate paint for the shadow
            if (fontDescription.HasFill && (fontDescription.FillColor.size() != 1)) {
                shadowPaint = CreateDefaultPaint(fontDescription, textFormat);
                shadowPaint.setStyle(Paint.Style.FILL);
            }

            // Shadow is drawn at half the given alpha
            int[] shadowColor = fontDescription.ShadowColor.clone();
            shadowColor[3] /= 2;
            // Blur never goes below MinShadowBlur, and the offsets scale with the point size.
            shadowPaint.setShadowLayer(Math.max(fontDescription.ShadowBlur, MinShadowBlur),
                                       fontDescription.ShadowDirection[0] * scaleFactor,
                                       fontDescription.ShadowDirection[1] * scaleFactor,
                                       JNITextUtils.AsPackedColor(shadowColor));
        }

        return new PaintSet(mainPaint, outlinePaint, shadowPaint);
    }

    /**
     * Outline and shadow may be null, so each paint is checked; a shared shadow/main object is
     * simply resized twice.
     */
    public void SetTextSize(float newSize) {
        if (mMainPaint != null) {
            mMainPaint.setTextSize(newSize);
        }
        if (mOutlinePaint != null) {
            mOutlinePaint.setTextSize(newSize);
        }
        if (mShadowPaint != null) {
            mShadowPaint.setTextSize(newSize);
        }
    }

    public void AdaptTo(CharSequence text,
                        JNIFontDescription fontDescription,
                        Rect textBounds) {
        // Only fills with more than one colour stop are treated as gradients.
        if (fontDescription.HasFill && fontDescription.FillColor.size() > 1) {
            // Fill's a gradient
            ApplyGradient(fontDescription, textBounds);
        }
    }

    private PaintSet(TextPaint mainPaint, TextPaint outlinePaint, TextPaint shadowPaint) {
        mMainPaint = mainPaint;
        mOutlinePaint = outlinePaint;
        mShadowPaint = shadowPaint;
    }

    /**
     * Builds a linear gradient over the given bounds and sets it only on the main paint.
     */
    private void ApplyGradient(JNIFontDescription fontDescription, Rect textBounds) {
        // Needs at least 2
        if (fontDescription.FillColor.size() < 2) {
            return;
        }

        int width = textBounds.width();
        int height = textBounds.height();
        int[] colors = new int[fontDescription.FillColor.size()];
        float[] positions = new float[fontDescription.FillColor.size()];

        // Each stop supplies a packed colour and its position along the gradient.
        for (int i = 0; i < colors.length; ++i) {
            colors[i] = JNITextUtils.AsPackedColor(fontDescription.FillColor.get(i).BrushColor);
            positions[i] = fontDescription.FillColor.get(i).Position;
        }

        // Start and end points are fractions of the bounds: start (0, 0) and end (0, 1) over a
        // height of 40 run from y 0 to y 40. REPEAT tiles the gradient past those points.
        LinearGradient gradient =
            new LinearGradient(
                fontDescription.GradientFillStart[0] * width,
                fontDescription.GradientFillStart[1] * height,
                fontDescription.GradientFillEnd[0] * width,
                fontDescription.GradientFillEnd[1] * height,
                colors,
                positions,
                Shader.TileMode.REPEAT);

        mMainPaint.setShader(gradient);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void DisableContextualAlternates(TextPaint paint) {
        // The runtime check matters because setFontFeatureSettings exists only from Lollipop; on
        // older devices the paint is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (paint != null) {
                // Turns off the OpenType contextual alternates feature for this paint.
                paint.setFontFeatureSettings("calt 0");
            }
        }
    }

    private static TextPaint CreateDefaultPaint(JNIFontDescription fontDescription,
                                                JNITextFormat textFormat)
    {
        // The typeface is looked up by both family and filename.
        Typeface typeFace = FontCollection.get().GetTypeface(fontDescription.Family,fontDescription.Filename);
        // Anti-aliased, subpixel-positioned and linearly scaled text; the size is then set to the
        // requested point size.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setTextSize(textFormat.PointSize);
        textPaint.setTypeface(typeFace);
        DisableContextualAlternates(textPaint);
        return textPaint;
    }

    private TextPaint mMainPaint;
    private TextPaint mOutlinePaint;
    private TextPaint mShadowPaint;

    // Enforced minimum when calculating shadow values
    static private float MinShadowBlur = 0.25f;
}
