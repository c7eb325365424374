/*
 * Holds one font's rendering settings and a static registry of them by name. Callers fill in the
 * public fields directly and append fill brushes, then call Finalize, which registers the
 * description and asks the font collection to load its typeface.
 */
package com.tormelia.jni;

import com.tormelia.game.FontCollection;

import java.util.ArrayList;
import java.util.HashMap;

public class JNIFontDescription
{
	/**
	 * Keyed by Name, so a second Finalize with the same Name replaces the earlier entry.
	 */
	public static HashMap<String, JNIFontDescription> FontDescriptions = new HashMap<String, JNIFontDescription>();
	public class FontBrush
	{
		public int[] BrushColor = {0, 0, 0, 255};
		public float Position = 0;
	}
	
	public String 				Name;
	public String				Filename;
	public String				Family;
	public String				PostScriptName;
	public float 				DefaultPointSize;
	public int[] 				BackgroundColor = {0, 0, 0, 255};
	public boolean 				HasFill;
	public ArrayList<FontBrush> FillColor = new ArrayList<FontBrush>();
	public float[]				GradientFillStart = {0, 0};
	public float[]				GradientFillEnd = {0, 0};
	public boolean 				HasOutline;
	public float 				OutlineWidth;
	public int[] 				OutlineColor = {0, 0, 0, 255};
	public boolean 				HasShadow;
	public int[] 				ShadowColor = {0, 0, 0, 255};
	public float 				ShadowBlur;
	public float[]				ShadowDirection = {0, 0};
	public float 				LeftRightPadding;
	
	public JNIFontDescription()
	{
	}
	
	/**
	 * The color array is stored by reference, so later changes the caller makes to it show up in
	 * the brush; brushes keep the order they were added in.
	 */
	public void AddFillColor(int[] color, float position)
	{
		FontBrush brush = new FontBrush();
		brush.BrushColor = color;
		brush.Position = position;
		FillColor.add(brush);
	}
	
	public void Finalize()
	{
		JNIFontDescription.FontDescriptions.put(Name, this);
		FontCollection.get().GetTypeface(Family, Filename);
	}
}
