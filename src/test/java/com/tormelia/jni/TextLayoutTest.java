/*
 * Renders text through JNITextLayout into bitmaps and checks the pixels. A finalized
 * JNIFontDescription is found by name, and its typeface by family. Layouts align, wrap, ellipsize
 * and shrink text inside a box. Rich-text runs, outline, shadow and gradient fills show in the
 * expected colours. Pixel checks use count, which tallies strongly coloured pixels of one channel
 * over a column range.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tormelia.game.FontCollection;

import org.junit.Test;

public class TextLayoutTest extends GameTestBase
{
	/**
	 * Colours as four values of 0 to 255, with the full value last.
	 */
	private static final int[] RED = {255, 0, 0, 255}, BLUE = {0, 0, 255, 255}, GREEN = {0, 255, 0, 255};

	/**
	 * Builds a description named family plus "-desc" at 20 points on a transparent background,
	 * with fill colour i taken from the i-th extra argument. Fields set after Finalize, such as
	 * padding or outline in the tests below, still reach later layouts.
	 */
	private static JNIFontDescription font(String family, String file, int[]... fills)
	{
		JNIFontDescription desc = new JNIFontDescription();
		desc.Name = family + "-desc";
		desc.Family = family;
		desc.Filename = file;
		desc.DefaultPointSize = 20;
		desc.BackgroundColor = new int[] {0, 0, 0, 0};
		desc.HasFill = true;
		for (int i = 0; i < fills.length; i++)
			desc.AddFillColor(fills[i], i);
		desc.Finalize();
		return desc;
	}

	private static JNITextFormat format(int hAlign, int vAlign)
	{
		JNITextFormat format = new JNITextFormat();
		format.PointSize = 20;
		format.HAlign = hAlign;
		format.VAlign = vAlign;
		return format;
	}

	private static JNITextLayout layout(String text, JNITextFormat format, JNIFontDescription desc, float w, float h)
	{
		JNITextLayout layout = new JNITextLayout();
		layout.Initialize(text, format, desc, w, h);
		return layout;
	}

	/** Counts pixels whose colour has the given channel strongest and clearly inked. */
	private static int count(Bitmap bmp, int x0, int x1, int channel)
	{
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = 0; y < bmp.getHeight(); y++)
			{
				int c = bmp.getPixel(x, y);
				int[] rgb = {Color.red(c), Color.green(c), Color.blue(c)};
				// Channel 0 is red, 1 green, 2 blue. A pixel counts when alpha and the channel
				// exceed 100 and the channel is at least twice the larger of the others. For red,
				// (200, 90, 40) counts but (200, 110, 40) does not, since 200 < 220.
				if (Color.alpha(c) > 100 && rgb[channel] > 100 && rgb[channel] >= 2 * Math.max(rgb[(channel + 1) % 3], rgb[(channel + 2) % 3]))
					n++;
			}
		return n;
	}

	@Test
	public void finalizedFontDrawsTheTextInItsFace()
	{
		JNIFontDescription mono = font("Game Mono", "Mono.ttf", RED);
		assertSame(mono, JNIFontDescription.FontDescriptions.get("Game Mono-desc"));
		assertNotNull(FontCollection.get().GetTypeface("Game Mono"));
		Bitmap narrow = layout("iiii", format(0, 0), mono, 400, 100).GetTexture();
		Bitmap wide = layout("WWWW", format(0, 0), mono, 400, 100).GetTexture();
		// Equal widths for iiii and WWWW show the Mono.ttf face is used, where narrow and wide
		// glyphs take the same advance.
		assertEquals(wide.getWidth(), narrow.getWidth());
		assertTrue(count(narrow, 0, narrow.getWidth(), 0) > 20);

		JNIFontDescription missing = font("Nowhere", "missing.ttf", RED);
		assertNull(FontCollection.get().GetTypeface("Nowhere"));
		// A file that doesn't load gives no typeface, and the fallback face makes iiii narrower
		// than WWWW.
		assertTrue(layout("iiii", format(0, 0), missing, 400, 100).GetTexture().getWidth()
				< layout("WWWW", format(0, 0), missing, 400, 100).GetTexture().getWidth());
	}

	@Test
	public void alignmentInTheBoxAndMultiline()
	{
		JNIFontDescription mono = font("Game Mono", "Mono.ttf", RED);
		// HAlign and VAlign 0, 1 and 2 place the text at the start, centre and end of the 200 by
		// 100 box. For example, a centred left edge is (200 − width) / 2.
		JNITextLayout left = layout("WW", format(0, 0), mono, 200, 100);
		JNITextLayout center = layout("WW", format(1, 1), mono, 200, 100);
		JNITextLayout right = layout("WW", format(2, 2), mono, 200, 100);
		assertEquals(0, left.getActualLeft(), 0);
		assertEquals(0, left.getActualTop(), 0);
		assertEquals((200 - center.getActualWidth()) / 2, center.getActualLeft(), 0.01);
		assertEquals((100 - center.getActualHeight()) / 2, center.getActualTop(), 0.01);
		assertEquals(200 - right.getActualWidth(), right.getActualLeft(), 0.01);
		assertEquals(100 - right.getActualHeight(), right.getActualTop(), 0.01);

		JNITextFormat lines = format(1, 0);
		JNITextLayout twoLines = layout("WW\nW", lines, mono, 200, 100);
		// Text with a newline sets Multiline on the format object passed in.
		assertTrue(lines.Multiline);
		// Two lines measure about twice one line's height, within 2.
		assertEquals(2 * left.getActualHeight(), twoLines.getActualHeight(), 2);
		// When multiline, the layout reports left 0 even though HAlign is centre.
		assertEquals(0, twoLines.getActualLeft(), 0);
		// Multiline text is aligned inside the layout's own width.
		Bitmap bmp = twoLines.GetTexture();
		// Centred lines leave the texture's left quarter with no red, while the same text
		// left-aligned inks it.
		assertEquals(0, count(bmp, 0, bmp.getWidth() / 4, 0));
		bmp = layout("WW\nW", format(0, 0), mono, 200, 100).GetTexture();
		assertTrue(count(bmp, 0, bmp.getWidth() / 4, 0) > 0);
		// Five lines would overflow the 100-high box, so the height is capped at 100.
		assertEquals(100, layout("W\nW\nW\nW\nW", format(0, 0), mono, 200, 100).getActualHeight(), 0);
		// With padding, right-aligned lines lose nothing at the bitmap's edge.
		JNIFontDescription padded = font("Game Mono", "Mono.ttf", RED);
		padded.LeftRightPadding = 10;
		Bitmap leftLines = layout("WW\nW", format(0, 0), padded, 200, 100).GetTexture();
		Bitmap rightLines = layout("WW\nW", format(2, 0), padded, 200, 100).GetTexture();
		assertEquals(count(leftLines, 0, leftLines.getWidth(), 0), count(rightLines, 0, rightLines.getWidth(), 0));
	}

	@Test
	public void ellipsisAndShrinkToFit()
	{
		JNIFontDescription mono = font("Game Mono", "Mono.ttf", RED);
		String text = "WWWWWWWWWWWWWWWWWWWW";
		// Twenty W's overflow the 100-wide box. The plain layout inks its last 4 columns, while
		// the ellipsized one keeps the same width but leaves them blank.
		Bitmap clipped = layout(text, format(0, 0), mono, 100, 100).GetTexture();
		JNITextFormat ellipsize = format(0, 0);
		ellipsize.Ellipsize = true;
		ellipsize.EllipsizeAt = JNITextFormat.kEllipsizeAt_End;
		Bitmap ellipsized = layout(text, ellipsize, mono, 100, 100).GetTexture();
		assertEquals(clipped.getWidth(), ellipsized.getWidth());
		int edge = clipped.getWidth() - 4;
		assertTrue(count(clipped, edge, clipped.getWidth(), 0) > 0);
		assertEquals(0, count(ellipsized, edge, ellipsized.getWidth(), 0));

		JNITextFormat shrink = format(0, 0);
		shrink.PointSizeLimit = 8;
		shrink.Ellipsize = true;
		// With PointSizeLimit 8, PointSize on the format drops from 20 to a size in [8, 10) where
		// ten W's fit in 60. The shrink clears Ellipsize.
		JNITextLayout fitted = layout("WWWWWWWWWW", shrink, mono, 60, 100);
		assertTrue(shrink.PointSize < 10 && shrink.PointSize >= 8);
		assertTrue(!shrink.Ellipsize);
		assertTrue(fitted.getActualWidth() <= 60);

		JNITextFormat limited = format(0, 0);
		limited.PointSizeLimit = 12;
		layout("WWWWWWWWWW", limited, mono, 60, 100);
		// Since ten W's needed a size under 10, a limit of 12 can't make them fit, and PointSize
		// stays at 20 rather than shrinking part way.
		assertEquals(20, limited.PointSize, 0);
	}

	@Test
	public void richTextRunsAndPaints()
	{
		JNIFontDescription mono = font("Game Mono", "Mono.ttf", RED);
		JNITextFormat rich = format(0, 0);
		rich.RichText = true;
		// The run recolours the start of the text blue; the rest keeps the description's red fill.
		rich.AddRichTextRun("Game Mono", BLUE, 0, 1, JNITextFormat.kRichTextFeature_Font | JNITextFormat.kRichTextFeature_Fill);
		Bitmap bmp = layout("WWWW", rich, mono, 400, 100).GetTexture();
		int half = bmp.getWidth() / 2;
		assertTrue(count(bmp, 0, half, 2) > 20);
		assertEquals(0, count(bmp, half, bmp.getWidth(), 2));
		assertTrue(count(bmp, half, bmp.getWidth(), 0) > 20);
		JNITextFormat monoRun = format(0, 0);
		monoRun.RichText = true;
		monoRun.AddRichTextRun("Game Mono", RED, 0, 3, JNITextFormat.kRichTextFeature_Font);
		// A run naming Game Mono overrides a description whose file is missing, so iiii gets the
		// mono face's width.
		assertEquals(layout("iiii", format(0, 0), mono, 400, 100).GetTexture().getWidth(),
				layout("iiii", monoRun, font("Nowhere", "missing.ttf", RED), 400, 100).GetTexture().getWidth());

		JNIFontDescription outlined = font("Game Mono", "Mono.ttf", RED);
		outlined.HasOutline = true;
		outlined.OutlineWidth = 4;
		outlined.OutlineColor = GREEN;
		bmp = layout("WW", format(0, 0), outlined, 400, 100).GetTexture();
		assertTrue(count(bmp, 0, bmp.getWidth(), 1) > 20);
		outlined.HasFill = false;
		bmp = layout("WW", format(0, 0), outlined, 400, 100).GetTexture();
		// The green outline is drawn both with the fill and with HasFill off.
		assertTrue(count(bmp, 0, bmp.getWidth(), 1) > 20);

		JNIFontDescription shadowed = font("Game Mono", "Mono.ttf", RED);
		shadowed.HasShadow = true;
		shadowed.ShadowColor = BLUE;
		shadowed.ShadowDirection = new float[] {3, 3};
		bmp = layout("WW", format(0, 0), shadowed, 400, 100).GetTexture();
		int shade = 0;
		for (int x = 0; x < bmp.getWidth(); x++)
			for (int y = 0; y < bmp.getHeight(); y++)
				if (Color.blue(bmp.getPixel(x, y)) > 100 && Color.alpha(bmp.getPixel(x, y)) < 200)
					shade++;
		assertTrue(shade > 10);

		JNIFontDescription gradient = font("Game Mono", "Mono.ttf", RED, BLUE);
		// With end point {0, 1}, red is expected to dominate the top half and blue the bottom
		// half.
		gradient.GradientFillEnd = new float[] {0, 1};
		bmp = layout("WW", format(0, 0), gradient, 400, 100).GetTexture();
		Bitmap top = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight() / 2);
		Bitmap bottom = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2, bmp.getWidth(), bmp.getHeight() / 2);
		assertTrue(count(top, 0, top.getWidth(), 0) > count(top, 0, top.getWidth(), 2));
		assertTrue(count(bottom, 0, bottom.getWidth(), 2) > count(bottom, 0, bottom.getWidth(), 0));
	}
}
