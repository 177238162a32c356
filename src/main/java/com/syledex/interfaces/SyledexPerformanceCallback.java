package com.syledex.interfaces;

/**
 * Once a second while scanning: camera frames received and frames sent to the decoder.
 */
public interface SyledexPerformanceCallback {
    void onPerformanceUpdate(int framesPerSecond, int decodesPerSecond);
}
