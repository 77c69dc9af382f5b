/*
 * Repeats a caller's Runnable on the main thread by reposting itself every 500 ms until stop is
 * called; the first tick comes one period after start.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards start against posting twice, which would run two loops at once.
     */
    private boolean running;

    /**
     * Reposts only after the tick has run, so a slow tick delays the next one instead of
     * overlapping it.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
