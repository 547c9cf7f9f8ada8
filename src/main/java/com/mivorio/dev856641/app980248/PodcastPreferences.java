/*
 * Reads the player mode from the default shared preferences, stored as a PlayerMode constant's
 * name.
 */
package com.mivorio.dev856641.app980248;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    private static final String PLAYER_MODE = "player_mode";

    /**
     * STREAM when the mode was never set.
     */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name());
        // A stored string that is not a PlayerMode name makes valueOf throw
        // IllegalArgumentException.
        return PlayerMode.valueOf(mode);
    }
}
