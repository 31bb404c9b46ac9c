package com.ixdevo.kwessi;

import android.os.Handler;

/** Runs a toggle every interval while running; the owner posts runnable and clears running. */
final class StatusBlinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    StatusBlinker(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
