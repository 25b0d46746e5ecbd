/*
 * Every helper reads from the context's theme at call time, so it also follows a wrapper made by
 * createThemedContext.
 */
package com.solrorix.tilawahbelajar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads resource ids and colours from a context's theme.
 */
public class ThemeUtils {

    /** The resource id an attribute of the theme points to, or 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource; when the attribute is absent, the
        // fresh TypedValue keeps resourceId 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** The context with the theme overlay themeId over its own theme. */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour (android:textColorPrimary). */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The given colour at the opacity of the theme's secondary text colour
     * (android:textColorSecondary), for controls that are switched off.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        int alpha = Color.alpha(resolveColor(context, android.R.attr.textColorSecondary));
        // Keeps the colour's RGB and swaps its alpha; for example, 0xFF336699 with a secondary
        // alpha of 0x8A gives 0x8A336699.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /** The colour an attribute of the theme gives (the default of a colour state list), or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // recycle comes after getColor, since a TypedArray may not be read once it is returned.
        a.recycle();
        return color;
    }
}
