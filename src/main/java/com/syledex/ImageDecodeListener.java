/*
 * Takes decode results for a camera2 Image frame and feeds them back into a SyledexView held
 * through a soft reference. startDecoding stamps the start time and config, and onDecoded records
 * the latency into the view's shared history and time totals. Unless paused, it then converts the
 * frame to a BKImage only when a location, image or thumbnail output is configured. It dispatches
 * the frame as a preview and passes any results on. Frames dropped here are closed; otherwise the
 * Image is handed to dispatchPreviewFrame.
 */
package com.syledex;

import android.media.Image;

import java.lang.ref.SoftReference;

class ImageDecodeListener implements Syledex.DecodingImageResultListener {
    private static final String TAG = "b";

    private final SoftReference<SyledexView> viewRef;
    /**
     * volatile so that a pause or resume made on another thread is seen by the next onDecoded
     * call.
     */
    private volatile boolean active = true;
    private long startTime;
    private Syledex.Config config;

    public ImageDecodeListener(final SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    public void resume() {
        this.active = true;
    }

    public void pause() {
        this.active = false;
    }

    @Override
    public void onDecoded(final Syledex.Result[] results, final Image decodedImage) {
        if (viewRef != null) {
            SyledexView view = viewRef.get();
            if (view != null) {
                long spentMs = System.currentTimeMillis() - startTime;
                long latencyMs = System.currentTimeMillis() - startTime;
                synchronized (view.decodeHistory) {
                    view.decodeHistory.add(new SyledexView.DecodeEntry(startTime, latencyMs));
                    view.spentMsInLastSecond += latencyMs;
                }
                if(config.OCRText.enabled && view.isAnyCodeTypeEnabled(config)) {
                    view.totalOCRTime += spentMs;
                } else if(config.OCRText.enabled) {
                    view.totalOCRTime += spentMs;
                } else {
                    view.totalBarcodeTime += spentMs;
                }
            }
        }
        // Timing is recorded before this check, so frames decoded while paused still count towards
        // the latency history and totals.
        if (!active) {
            if (decodedImage != null) {
                decodedImage.close();
            }
            return;
        }

        if (null == decodedImage) {
            SyledexLog.e(TAG, "decodedImage is NULL");
            return;
        }

        // The reference is read again because it may have been cleared since the timing step; with
        // no view, the frame is closed before returning.
        SyledexView view = viewRef.get();
        if (view == null) {
            decodedImage.close();
            return;
        }

        Syledex.BKImage bkImage = null;
        try {
            // Conversion to BKImage runs only when there are results and either the main config or
            // the AR config asks for a location, an image result or a thumbnail. Otherwise bkImage
            // stays null and handleDecodedResults receives null.
            if (results.length > 0) {
                SyledexConfig config = view.config;
                long startTime, duration;

                if (config != null
                        && (config.isLocationInPreviewEnabled()
                        || config.isImageResultEnabled()
                        || config.getThumbnailOnResulEnabled())) {
                    startTime = System.nanoTime();
                    bkImage = Syledex.YUV420888toBKImage(decodedImage);
                    duration = (System.nanoTime() - startTime) / 1000000L;
                } else if (config != null && config.arConfig != null &&
                        (config.arConfig.imageResultEnabled || config.arConfig.barcodeThumbnailOnResult)) {
                    startTime = System.nanoTime();
                    bkImage = Syledex.YUV420888toBKImage(decodedImage);
                    duration = (System.nanoTime() - startTime) / 1000000L;
                }
            }


            // An Image throws IllegalStateException once it is closed; the catch below swallows
            // that, so results are still handled with whatever bkImage was obtained.
            view.dispatchPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(), decodedImage.getFormat(), decodedImage);

        } catch (IllegalStateException e) {
            // Ignore frame errors
        }

        if (results.length > 0) {
            view.handleDecodedResults(results, bkImage);
        }
        if (view.config.getPowerSavingMode() > 0) {
            view.isDecoding.set(false);
        }
    }

    public void startDecoding(final long startTime, final Syledex.Config config) {
        this.startTime = startTime;
        this.config = config;
    }
}
