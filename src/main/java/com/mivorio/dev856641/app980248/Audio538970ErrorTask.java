package com.mivorio.dev856641.app980248;

import android.widget.Toast;

final class Audio538970ErrorTask implements Runnable {
  final Audio538970 activity;

  Audio538970ErrorTask(Audio538970 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
    toast.show();
  }
}
