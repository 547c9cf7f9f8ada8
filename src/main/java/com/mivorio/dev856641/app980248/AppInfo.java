/*
 * Static helpers, on a class that cannot be instantiated, that return the app's displayed label
 * and a fixed theme index of 0.
 */
package com.mivorio.dev856641.app980248;

import android.content.Context;

/**
 * The app's name and its default theme index, for texts that name the app.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app has one theme, index 0.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The app's label; every theme index has the same name.
     */
    public static String getAppName(Context context, int themeIndex) {
        // Loads the label through the package manager on every call and ignores themeIndex.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
