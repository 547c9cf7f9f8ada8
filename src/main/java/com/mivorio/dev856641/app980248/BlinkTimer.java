/*
 * Repeats a callback on the main looper. start posts the loop after one interval, and the loop
 * runs the tick and posts itself again. stop removes the pending post. The running flag keeps a
 * second start from queueing a second loop.
 */
package com.mivorio.dev856641.app980248;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms between start() and stop(). Both may be
 * called while already in that state.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
