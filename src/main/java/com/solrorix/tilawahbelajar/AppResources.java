/*
 * Static helpers that read the application's theme resource id and its display name from a
 * Context, holding no state of their own.
 */
package com.solrorix.tilawahbelajar;

import android.content.Context;

/**
 * The app's theme and name.
 */
public class AppResources {

    /** The theme resource id of the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name; the name is the same under every theme. */
    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
