package com.mivorio.dev614087.app990880;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop().
 */
public final class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is queued after this one returns, so ticks are 500 ms plus the tick's
            // own run time apart.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking at once; a timer already running is not started twice.
     */
    public void start() {
        if (!running) {
            running = true;
            // Posted rather than run directly, so the first tick comes on a later turn of the main
            // loop.
            handler.post(loop);
        }
    }

    /**
     * Removes the pending tick, so no further tick runs.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
