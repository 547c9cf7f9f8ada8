/*
 * Answers three yes-or-no questions for the download cache from live device state, read afresh on
 * each call: is a network connected, is external storage mounted, and are both true.
 */
package com.mivorio.dev856641.app980248;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the download cache may go to the network and use its files, from the device's state.
 */
final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * True while the device has a connected network.
     */
    static boolean isAvailable() {
        // Uses the application context from MivorioApplication, so callers need no context of
        // their own.
        ConnectivityManager connectivityManager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable; a network still connecting
        // also counts as unavailable until isConnected is true.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True while the external storage that holds the cache folder is mounted. Otherwise the cached
     * files can't be reached, so none counts as present.
     */
    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads need both the network and the cache's storage.
     */
    static boolean canDownload() {
        return isAvailable() && isCacheAvailable();
    }
}
