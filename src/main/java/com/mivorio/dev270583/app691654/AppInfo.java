/*
 * Reads the application's label resource id and turns an id into the app's name.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppInfo {
    /**
     * The resource id of the app's name, or 0 when it has none.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        // An id of 0 falls back to the label that the package manager loads from the manifest.
        return nameId != 0 ? context.getString(nameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
