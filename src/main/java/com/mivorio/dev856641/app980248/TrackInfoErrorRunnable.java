package com.mivorio.dev856641.app980248;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio538966 owner;

    TrackInfoErrorRunnable(Audio538966 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        // Ends the request with a long toast, and dialog 2 is not shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
