/*
 * Repeats a caller's Runnable on the main thread every 500 ms between start() and stop(). A single
 * repeater Runnable posts itself again after each tick while the running flag is set. start() and
 * stop() both clear pending posts, so at most one chain is waiting.
 */
package com.mivorio.dev717264.app887919;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the main thread every 500 ms while started. The screens use it to blink the
 * current time label while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again while running restarts the period instead of adding a second chain.
     */
    public void start() {
        handler.removeCallbacks(repeater);
        running = true;
        // The first tick comes one full period after start(), not at once.
        handler.postDelayed(repeater, PERIOD_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
