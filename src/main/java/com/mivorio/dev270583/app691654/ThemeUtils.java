/*
 * Reads colours and resources from a context's theme and derives contrasting and blended colours
 * from them; every method is static and keeps no state.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours from the app's theme.
 */
public final class ThemeUtils {
    /**
     * The resource a theme attribute points at, or 0 when the theme has none.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary colour of a style.
     */
    public static int getThemeColor(Context context, int styleResId) {
        TypedArray values = context.obtainStyledAttributes(styleResId, new int[] {R.attr.colorPrimary});
        int color = values.getColor(0, Color.BLACK);
        // The typed array must be recycled once the colour is read; a style without colorPrimary
        // yields black.
        values.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1: white at 1.0 gets black, and black at 0 gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The overlay colour laid over the base colour.
     */
    public static int getOverlayColor(int base, int overlay) {
        // The overlay's alpha sets how much of the base shows through, so an opaque overlay comes
        // back unchanged.
        return ColorUtils.compositeColors(overlay, base);
    }
}
