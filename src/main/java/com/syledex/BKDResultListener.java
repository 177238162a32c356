/*
 * Receives decoder callbacks for a SyledexView. It times each decode against the frame time stored
 * by setFrameData, passes the decoded frame to the view's preview dispatch, and forwards any
 * results with a size-only image. setFrameData must run before the callback, since onDecoded reads
 * both the frame time and the config it stores.
 */
package com.syledex;

import android.media.Image;

import java.lang.ref.SoftReference;

/**
 * Decoder callback that hands results and the decoded frame to a SyledexView. The view is held
 * through a SoftReference, so it can still be collected while decodes are pending.
 */
public class BKDResultListener implements Syledex.DecodingImageResultListener {
    private static final String LOG_TAG = "b";
    private final SoftReference<SyledexView> viewRef;
    private long frameTimeMs;

    public BKDResultListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image decodedImage) {
        if (viewRef != null){
            SyledexView view = viewRef.get();
            if (view != null) {
                // Timing is recorded only once setFrameData has supplied a config; e.g.
                // frameTimeMs 1000 and a callback at 1045 add 45 ms to the history, to
                // spentMsInLastSecond and to one total.
                if (config != null){
                    long decodeTimeMs = System.currentTimeMillis() - frameTimeMs;
                    long latencyMs = System.currentTimeMillis() - frameTimeMs;
                    synchronized (view.decodeHistory) {
                        view.decodeHistory.add(new SyledexView.DecodeEntry(frameTimeMs, latencyMs));
                        view.spentMsInLastSecond += latencyMs;
                    }
                    // With OCR enabled, the time always goes to totalOCRTime, whether or not a
                    // code type is also on; only without OCR is it barcode time.
                    if (config.OCRText.enabled && view.isAnyCodeTypeEnabled(config)) {
                        view.totalOCRTime += decodeTimeMs;
                    }
                    else if (config.OCRText.enabled) {
                        view.totalOCRTime += decodeTimeMs;
                    } else {
                        view.totalBarcodeTime += decodeTimeMs;
                    }


                }
            }
        }
        if (decodedImage == null) {
            SyledexLog.e(LOG_TAG, "decodedImage is NULL");
            return;
        }
        SyledexView view = viewRef.get();
        // The view has been collected, so the frame is closed here instead of being dispatched.
        if (view == null) {
            decodedImage.close();
            return;
        }
        Syledex.BKImage img = null;
        try {

            if (results.length > 0) {
                // Carries only the frame size with an empty pixel array; with no results img stays
                // null.
                img = new Syledex.BKImage(new byte[0], decodedImage.getWidth(), decodedImage.getHeight());
            }
            // The preview frame is only dispatched when the result image could be created
            try {

                // Image getters throw IllegalStateException once the image is closed; that is
                // swallowed and result handling still runs.
                view.dispatchPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(), decodedImage.getFormat(), decodedImage);

            } catch (IllegalStateException ignored) {
            }
        } catch (IllegalStateException ignored) {
        }
        if (results.length > 0) {
            view.handleDecodedResults(results, img);
        }
        // isDecoding is cleared only in power-saving modes above 0.
        if (view.config.getPowerSavingMode() > 0) {
            view.isDecoding.set(false);
        }
    }
    private Syledex.Config config;

    public void setFrameData(long frameTimeMs,Syledex.Config config){
        this.frameTimeMs = frameTimeMs;
        this.config = config;

    }

}
