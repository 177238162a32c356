/*
 * Takes decode results for a BKImage frame and feeds them back into a SyledexView held through a
 * soft reference. startDecoding must run before each decode to stamp the start time and config.
 * onDecoded then records the latency in the view's shared decode history and adds it to either the
 * OCR or the barcode time total. It then forwards the frame as a preview and hands over any
 * results.
 */
package com.syledex;

import java.lang.ref.SoftReference;

class BKImageDecodeListener implements Syledex.DecodingBKImageResultListener {
    private final SoftReference<SyledexView> viewRef;
    private long startTime;
    private Syledex.Config config;
    private int rotation;
    public BKImageDecodeListener(final SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    public void setRotation(final int rotation) {
        this.rotation = rotation;
    }


    @Override
    public void onDecoded(final Syledex.Result[] results, final Syledex.BKImage decodedImage) {
        // The soft reference may have been cleared, so each use of the view below sits behind a
        // null check.
        SyledexView view = viewRef.get();
        if (view != null && config != null) {
            long spentMS = System.currentTimeMillis() - startTime;
            long latencyMs = System.currentTimeMillis() - startTime;
            // decodeHistory can also be written by other decode listeners, so the entry and
            // spentMsInLastSecond are updated together under its lock.
            synchronized (view.decodeHistory) {
                view.decodeHistory.add(new SyledexView.DecodeEntry(startTime, latencyMs));
                view.spentMsInLastSecond += latencyMs;
            }
            if(config.OCRText.enabled && view.isAnyCodeTypeEnabled(config)) {
                view.totalOCRTime += spentMS;
            } else if(config.OCRText.enabled) {
                view.totalOCRTime += spentMS;
            } else {
                view.totalBarcodeTime += spentMS;
            }
        }
        if (view != null) {
            view.dispatchPreviewFrame(decodedImage.pixels, decodedImage.width, decodedImage.height, rotation, null);
            if (results.length > 0) {
                view.handleDecodedResults(results, decodedImage);
            }
            // This listener clears isDecoding only in power-saving mode; otherwise the flag is
            // left as it is.
            if (view.config.getPowerSavingMode() > 0) {
                view.isDecoding.set(false);
            }
        }
    }

    public void startDecoding(final long startTime, final Syledex.Config config) {
        this.startTime = startTime;
        this.config = config;
    }
}
