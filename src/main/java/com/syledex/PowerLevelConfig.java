/*
 * Maps a power-saving level to a camera frame rate, a decode budget in ms per second and a
 * full-attempt interval, from a fixed table for levels 0 to 4 filled once in a static block.
 */
package com.syledex;

import android.util.SparseArray;

/**
 * Immutable per-level camera and throttle configuration.
 */
public final class PowerLevelConfig {

    public final int cameraFps;
    public final int budgetMsPerSec; // budget, or -1 for unlimited
    public final int fullEveryNAttempts;

    private static final SparseArray<PowerLevelConfig> levels = new SparseArray<PowerLevelConfig>();

    static {
        //          level fps  budgetMsPerSec  fullEveryNAttempts
        levels.put(0,  new PowerLevelConfig(30,  -1,  1));
        levels.put(1,  new PowerLevelConfig(30, 700,  1));
        levels.put(2,  new PowerLevelConfig(30, 500,  2));
        levels.put(3,  new PowerLevelConfig(15, 300,  3));
        levels.put(4,  new PowerLevelConfig(15, 180,  3));
    }

    public PowerLevelConfig(int cameraFps, int budgetMsPerSec, int fullEveryNAttempts) {
        this.cameraFps         = cameraFps;
        this.budgetMsPerSec    = budgetMsPerSec;
        this.fullEveryNAttempts = fullEveryNAttempts;
    }

    /**
     * Unknown levels fall back to level 0, e.g. forLevel(9) gives 30 fps, budget -1 and interval
     * 1.
     */
    public static PowerLevelConfig forLevel(int level) {
        PowerLevelConfig cfg = levels.get(level);
        return cfg != null ? cfg : levels.get(0);
    }
}
