/*
 * Runnable that closes dialog 3 on Audio538970 and shows a long toast saying track info could not
 * be got.
 */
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
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
