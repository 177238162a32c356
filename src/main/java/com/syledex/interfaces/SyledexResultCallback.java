package com.syledex.interfaces;

import android.graphics.Bitmap;

import com.syledex.Syledex;

/**
 * Scan results with one thumbnail per result and the annotated image; called on the main thread.
 */
public interface SyledexResultCallback {
    void scanningFinished(Syledex.Result[] results, Bitmap[] resultImages, Bitmap annotatedImage);
}
