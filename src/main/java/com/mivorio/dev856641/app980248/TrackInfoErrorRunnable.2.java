package com.mivorio.dev856641.app980248;

import android.widget.Toast;

/*
 * Shows an error toast to indicate that an error occurred in getting
 * the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

    private final Audio538968 owner;

    TrackInfoErrorRunnable(Audio538968 ns) {
        owner = ns;
    }

    @Override
    public final void run() {

        // Unlike the other handlers, this leaves the track info fields and the loading state
        // untouched.
        owner.removeDialog(3);

        // Show the error toast
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
