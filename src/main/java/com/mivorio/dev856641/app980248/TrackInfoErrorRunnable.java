package com.mivorio.dev856641.app980248;

import android.app.Activity;
import android.widget.Toast;

/*
 * Shows an error toast to indicate that an error occurred in getting
 * the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

    private final Activity owner;

    TrackInfoErrorRunnable(Activity activity) {
        owner = activity;
    }

    @Override
    public final void run() {

        // Ends the request with a long toast, and dialog 2 is not shown. Unlike the other
        // handlers, this leaves the track info fields and the loading state untouched.
        owner.removeDialog(3);

        // Show the error toast
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
