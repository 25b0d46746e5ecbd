/*
 * Repeats a given task on the main looper. start posts tick, which runs the task and then reposts
 * itself after INTERVAL_MILLIS, until stop removes the pending post.
 */
package com.solrorix.tilawahbelajar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, for example to make
 * the time label blink while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task keeps the series going, and the removeCallbacks in stop
            // drops this pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a second start does not add a second series. */
    public void start() {
        // The first tick runs as soon as the main looper reaches it, not after INTERVAL_MILLIS.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
