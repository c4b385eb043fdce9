/*
 * Schedules a repeating Runnable on the main-thread Handler: the first toggle runs INTERVAL_MILLIS
 * after start, and each run posts the next one. tick never checks running, so it is stop's
 * removeCallbacks that ends the chain; the flag only keeps start from posting twice.
 */
package com.calmenix.clearmind.nature;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every INTERVAL_MILLIS from start until stop, as the sound
 * screens blink their time while paused. Starting a running blinker changes nothing.
 */
final class Blinker {

    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    Blinker(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
