package com.mivorio.dev856641.app980248;

import android.content.Context;

/**
 * Stand-in for the ad service's app-level manager. It shows no ads; it only keeps what it was
 * told, so a run or test can read whether the app is in the foreground and how many reports of
 * each kind came in.
 */
public class AdsManager {

    public static boolean foreground;
    public static int foregroundReports;
    public static int backgroundReports;

    public static void onAppForeground() {
        foreground = true;
        foregroundReports++;
    }

    public static void onAppBackground(Context context) {
        foreground = false;
        backgroundReports++;
    }
}
