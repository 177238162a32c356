/*
 * Holds the settings for the current power-saving level along with per-level counters. setLevel
 * swaps in the settings for a level, clears the queue and counters through reset, and logs the
 * fps, budget and full-decode interval.
 */
package com.syledex;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

final class PowerSaver {
    /**
     * Uses the level 0 settings until setLevel is called.
     */
    private PowerLevelConfig config = PowerLevelConfig.forLevel(0);
    private final Deque<Object> queue = new ArrayDeque<>();
    private int attempts = 0;
    private long spentMs = 0;
    private int framesSinceFull = 0;

    void setLevel(int level) {
        config = PowerLevelConfig.forLevel(level);
        reset();
        Log.d("PowerSaving", "setLevel level=" + level
                + " fps=" + config.cameraFps
                + " budgetMsPerSec=" + config.budgetMsPerSec
                + " fullEvery=" + config.fullEveryNAttempts);
    }

    void reset() {
        queue.clear();
        attempts = 0;
        spentMs = 0;
        framesSinceFull = 0;
    }

    PowerLevelConfig getConfig() {
        return config;
    }

}
