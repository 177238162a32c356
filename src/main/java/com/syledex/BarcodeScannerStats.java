/*
 * Counts camera frames and decoder frames in two atomic counters that any thread may increment. A
 * main-looper Handler reads and zeroes both every second and passes them to the callback while it
 * is still reachable. The report reschedules itself, from construction until invalidateTimers
 * removes it.
 */
package com.syledex;

import android.os.Handler;
import android.os.Looper;

import com.syledex.interfaces.SyledexPerformanceCallback;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts camera frames (FPS) and frames sent to the decoder (DPS) and reports both once a second,
 * on the main thread, until invalidateTimers is called.
 */
class BarcodeScannerStats {
    private static final long INTERVAL_MS = 1000;

    /**
     * Soft reference: once the callback is collected, reports are skipped but the timer keeps
     * running.
     */
    private final SoftReference<SyledexPerformanceCallback> callbackRef;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger decodes = new AtomicInteger();

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            // getAndSet reads and resets in one step, so an increment made during the report
            // counts in either this second or the next.
            int fps = frames.getAndSet(0);
            int dps = decodes.getAndSet(0);
            SyledexPerformanceCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onPerformanceUpdate(fps, dps);
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Creating the object starts reporting; the first report comes one interval later.
     */
    BarcodeScannerStats(SoftReference<SyledexPerformanceCallback> callbackRef) {
        this.callbackRef = callbackRef;
        handler.postDelayed(report, INTERVAL_MS);
    }

    void incrementFPS() {
        frames.incrementAndGet();
    }

    void incrementDPS() {
        decodes.incrementAndGet();
    }

    void invalidateTimers() {
        handler.removeCallbacks(report);
    }
}
