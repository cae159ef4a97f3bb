/*
 * Reads colours and resource ids from the context's theme, falling back to 0 or black when the
 * theme gives nothing. Two helpers rewrite the alpha byte of an ARGB int.
 */
package com.lanvotix.jarangoyang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the player controls, read from the screen's theme: the toolbar theme names a style
 * whose primary text colour is the controls' colour, and the highlight is that colour dimmed.
 */
public class ThemeUtils {

	/** The resource a theme attribute refers to; 0 when the theme does not set it. */
	public static int getThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour a theme attribute gives. */
	public static int getColorAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// Black is the fallback when there is no colour; finally recycles the array even then.
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/** The primary text colour of a style. */
	public static int getThemeStyle(Context context, int styleResId) {
		TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/** The colour made opaque. */
	public static int getBaseColor(int color) {
		// For example, 0x403366CC becomes 0xFF3366CC.
		return color | 0xFF000000;
	}

	/** The base colour dimmed, for a control that is off; the style's colour is not used. */
	public static int getThemedColor(int styleColor, int baseColor) {
		// The RGB bytes are kept and alpha is set to 0x60: 0xFF3366CC becomes 0x603366CC.
		return (baseColor & 0x00FFFFFF) | 0x60000000;
	}
}
