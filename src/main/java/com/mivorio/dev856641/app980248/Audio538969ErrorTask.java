/*
 * Both steps touch the screen's UI, and Toast.makeText needs a thread with a Looper, so this
 * runnable has to run on the main thread.
 */
package com.mivorio.dev856641.app980248;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Audio538969ErrorTask implements Runnable {
	final Audio538969 outer;

	Audio538969ErrorTask(Audio538969 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
