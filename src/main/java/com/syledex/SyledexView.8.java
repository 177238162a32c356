package com.syledex;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDAnimationListener;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyledexView extends RelativeLayout implements
        SurfaceHolder.Callback,
        SyledexPreviewFramesCallback,
        CameraCallback {

    private final Set<String> cachedTexts           = new HashSet<>();
    private final Map<String, Syledex.BKLocation> locationsByText      = new HashMap<>();
    // Texts of results that were accepted and are shown as selected
    private final Set<String> selectedTexts         = new HashSet<>();
    /**
     * Copy-on-write lists iterate over a snapshot, so adding entries while a loop runs does not
     * throw.
     */
    private List<Syledex.Result>       pendingResults          = new CopyOnWriteArrayList<>();
    private List<Syledex.Result>       removedResults          = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries            = new CopyOnWriteArrayList<>();
    private boolean canAcceptMoreResults = true;
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];


    private BKDOverlayManager overlayManager;
    public SyledexConfig config;

    private int viewOffsetX = 0;
    private int viewHeight=0;
    private boolean isFlashEnabled   = false;


    /**
     * Callbacks are held softly and may be collected under memory pressure, so get() can return
     * null at any time.
     */
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;

    private Runnable pendingAction;
    private Handler mainHandler;



    private ArrayList<DateStringPair<Date, String>> decodeTimeline;

    private BKDCameraManager cameraManager;

    Syledex.BKImage previousImage;
    Syledex.BKImage lastImage2;


    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();

    /**
     * Updates the AR cache entries and draws AR overlays.
     * New cache entries start out selected.
     */
    private void drawArOverlay(Syledex.Result[] results, Syledex.BKImage image) {

        if (results == null || results.length == 0 || image == null) {
            return;
        }

        long now = System.currentTimeMillis();
        //Reset visibility and position change flags for all cache entries//
        for (BarcodeCacheEntry e : cacheEntries) {
            if (e == null) continue;
            e.isVisible = false;
            e.positionsChanged = false;
        }

        //UPDATE OR CREATE CACHE ENTRIES//

        for (Syledex.Result r : results) {
            if (r == null || r.textualData == null || r.location == null || r.location.points == null)
                continue;

            boolean found = false;

            // Entries are matched by textualData alone, so two codes with the same text share one
            // entry and one location.
            for (BarcodeCacheEntry e : cacheEntries) {
                if (e == null) continue;

                if (e.textualData != null && e.textualData.equals(r.textualData)) {
                    found = true;
                    e.isVisible = true;


                    if (e.currentLocation != null &&
                            e.currentLocation.points != null &&
                            e.currentLocation.points.length > 1 &&
                            r.location != null &&
                            r.location.points != null &&
                            r.location.points.length > 1) {

                        boolean posChanged = false;
                        // Movement is judged from the first two corner points only; a change in
                        // the others alone does not set positionsChanged.
                        if (!e.currentLocation.points[0].equals(r.location.points[0]))
                            posChanged = true;
                        if (!e.currentLocation.points[1].equals(r.location.points[1]))
                            posChanged = true;

                        if (posChanged)
                            e.positionsChanged = true;
                    }

                    e.currentLocation = r.location;
                    e.targetLocation = r.location;
                    e.lastDetectedTime = now;

                    // Only the first entry with the same text is updated, so each text maps to one
                    // cache entry.
                    break;
                }
            }

            // Add new AR entry
            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData = r.textualData;
                newEntry.currentLocation = r.location;
                newEntry.targetLocation = r.location;
                newEntry.lastDetectedTime = now;
                // This initial value lasts only until the re-sync below, which sets isSelected
                // from selectedTexts for every entry.
                newEntry.isSelected = true;
                newEntry.barcodeType = r.barcodeTypeName;
                newEntry.isVisible = true;

                // New entries are animated
                newEntry.shouldAnimate = true;
                newEntry.positionsChanged = true;

                cacheEntries.add(newEntry);
            }
        }

        //RE-SYNC SELECTION//

        List<Syledex.Result> selectedResults = new ArrayList<>();

        for (BarcodeCacheEntry e : cacheEntries) {
            if (e == null || e.textualData == null) continue;

            // Selection is taken from selectedTexts, which filterNewResults fills for every
            // accepted text.
            if (selectedTexts.contains(e.textualData)) {
                e.isSelected = true;

                // find matching result
                for (Syledex.Result r : results) {
                    if (r == null || r.textualData == null) continue;
                    if (r.textualData.equals(e.textualData)) {
                        selectedResults.add(r);
                        break;
                    }
                }

            } else {
                e.isSelected = false;
            }
        }

        // Draw overlays

        overlayManager.drawResultsLocationsAR(
                image.width,
                image.height,
                viewOffsetX,
                viewHeight,
                cacheEntries,
                results,
                config.arConfig.nonSelectedLocationLineColor,
                config.arConfig.nonSelectedLocationLineWidth,
                null,
                config.arConfig.resultDisappearanceDelayMs,
                config.arConfig.selectedLocationColor,
                config.arConfig.headerTextColorSelected,
                config.arConfig.headerTextColorNonSelected,
                config.arConfig.headerShowMode,
                config.arConfig.selectedLocationLineWidth,
                config.arConfig.headerHeight,
                config.arConfig.headerMinTextHeight,
                config.arConfig.headerMaxTextHeight,
                config.arConfig.headerVerticalTextMargin,
                config.arConfig.headerHorizontalTextMargin,
                config.arConfig.locationType,
                config.arConfig.locationTransitionSpeed,
                config.arConfig.overlayRefresh,
                config.arConfig.headerTextFormat

        );

    }

    /**
     * Checks if at least one barcode type is enabled in the configuration
     * @param config decoder config to check
     * @return true if any barcode type is enabled, false otherwise
     */
    boolean isAnyCodeTypeEnabled(Syledex.Config config) {
        // A null config counts as having no type enabled.
        if (config == null) return false;

        // Only the types listed here count; a symbology left out of this list never makes this
        // return true.
        boolean anyCodeTypeEnabled =
                config.Aztec.enabled || config.AztecCompact.enabled || config.QR.enabled ||
                        config.QRMicro.enabled || config.Code128.enabled || config.Code93.enabled ||
                        config.Code39.enabled || config.Code32.enabled || config.Telepen.enabled ||
                        config.Codabar.enabled || config.Code11.enabled || config.Msi.enabled ||
                        config.UpcA.enabled || config.UpcE.enabled || config.UpcE1.enabled ||
                        config.Ean13.enabled || config.Ean8.enabled || config.PDF417.enabled ||
                        config.PDF417Micro.enabled || config.Datamatrix.enabled || config.Code25.enabled ||
                        config.Interleaved25.enabled || config.ITF14.enabled || config.IATA25.enabled ||
                        config.Matrix25.enabled || config.Datalogic25.enabled || config.COOP25.enabled ||
                        config.Dotcode.enabled || config.IDDocument.enabled || config.Databar14.enabled ||
                        config.DatabarLimited.enabled || config.DatabarExpanded.enabled ||
                        config.PostalIMB.enabled || config.Postnet.enabled || config.Planet.enabled ||
                        config.AustralianPost.enabled || config.RoyalMail.enabled || config.KIX.enabled ||
                        config.JapanesePost.enabled || config.MaxiCode.enabled;

        return anyCodeTypeEnabled;
    }

    private static byte[] yuvImageToNv21(final Image image) {
        long startTime = System.nanoTime();

        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = width * height / 4;

        // NV21 is the full Y plane followed by V and U interleaved at quarter resolution; for
        // 640x480 that is 307200 + 2 * 76800 = 460800 bytes.
        byte[] nv21 = new byte[ySize + uvSize * 2];

        final ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        final ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        final ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int rowStride = image.getPlanes()[0].getRowStride();
        // The U and V planes are read with the row stride and pixel stride of plane 1, so both
        // chroma planes are taken to share that layout.
        int uRowStride = image.getPlanes()[1].getRowStride();
        int pixelStride = image.getPlanes()[1].getPixelStride();

        // Copy Y
        if (rowStride == width) { // likely no padding
            yBuffer.position(0);
            yBuffer.get(nv21, 0, ySize);
        } else {
            int pos = 0;
            for (int row = 0; row < height; row++) {
                // Each row starts at row * rowStride, which skips any padding after the width
                // visible bytes.
                yBuffer.position(row * rowStride);
                yBuffer.get(nv21, pos, width);
                pos += width;
            }
        }

        // Copy UV
        int pos = ySize;
        int chromaHeight = height / 2;
        int chromaWidth = width / 2;

        // With a pixel stride of 2 the V buffer is taken as already holding V and U interleaved,
        // so a full row of width bytes copied from it is in NV21 order.
        if (pixelStride == 2) {
            // Semi-planar chroma
            for (int row = 0; row < chromaHeight; row++) {
                int vRowStart = row * uRowStride;
                vBuffer.position(vRowStart);
                // The last chroma row often ends before width bytes are left in the buffer; a bulk
                // get would then throw, so such rows take the per-pixel path.
                int rowRemaining = Math.min(width, vBuffer.remaining());
                if (rowRemaining == width) {
                    vBuffer.get(nv21, pos, width);
                    pos += width;
                } else {
                    // fallback per-pixel
                    for (int col = 0; col < chromaWidth; col++) {
                        // Absolute get(index) leaves the buffer position untouched, so the next
                        // row's position() call still sets the start.
                        int vColPos = vRowStart + col * pixelStride;
                        nv21[pos++] = vBuffer.get(vColPos);
                        nv21[pos++] = uBuffer.get(vColPos);
                    }
                }
            }
        } else if (pixelStride == 1) {
            // Planar chroma -> batch row reads to reduce per-pixel overhead
            byte[] uRow = new byte[chromaWidth];
            byte[] vRow = new byte[chromaWidth];
            for (int row = 0; row < chromaHeight; row++) {
                int srcPos = row * uRowStride;
                vBuffer.position(srcPos);
                vBuffer.get(vRow, 0, Math.min(chromaWidth, vBuffer.remaining()));
                uBuffer.position(srcPos);
                uBuffer.get(uRow, 0, Math.min(chromaWidth, uBuffer.remaining()));
                // Planar rows are written V first, then U, to match NV21 byte order.
                for (int col = 0; col < chromaWidth; col++) {
                    nv21[pos++] = vRow[col];
                    nv21[pos++] = uRow[col];
                }
            }
        } else {
            // General fallback
            for (int row = 0; row < chromaHeight; row++) {
                int vRowStart = row * uRowStride;
                for (int col = 0; col < chromaWidth; col++) {
                    int vColPos = vRowStart + col * pixelStride;
                    nv21[pos++] = vBuffer.get(vColPos);
                    nv21[pos++] = uBuffer.get(vColPos);
                }
            }
        }

        long durationMs = (System.nanoTime() - startTime) / 1000000;

        return nv21;
    }
    private void notifyMaxZoomAvailable(SoftReference<MaxZoomAvailableCallback> localRef) {
        if (localRef != null) {
            // The callback runs on the main handler; camera params are refreshed before the max
            // zoom is read.
            mainHandler.post(() -> {
                MaxZoomAvailableCallback cb = localRef.get();
                if (cb != null) {
                    cameraManager.getCameraParams();
                    cb.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
                }
                // The reference is dropped after the first run, so the callback fires at most
                // once; it is dropped even when the soft reference was already cleared.
                maxZoomCallbackRef = null;
            });
        }
    }

    private void dispatchResults(List<Syledex.Result> decodedResults, Syledex.BKImage image) {

        // Without a config, scanning stops and the raw results are dispatched with no locations.
        if (config == null) {
            stopScanning();
            dispatchResultCallback(decodedResults.toArray(new Syledex.Result[0]), null, image);
            return;
        }

        Syledex.Result[] resultsArray = decodedResults.toArray(new Syledex.Result[0]);

        Syledex.BKLocation[] mainResultsLocations = null;
        // Locations are extracted only when the preview shows them or a live callback wants them
        // drawn into the image result.
        if (config.isLocationInPreviewEnabled() ||
                (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            mainResultsLocations = BarcodeBitmaps.extractLocations(resultsArray);
        }

        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (mainResultsLocations != null) {
            allLocations.addAll(Arrays.asList(mainResultsLocations));
        }

        if (!decodedResults.isEmpty()) {
            Syledex.Result mainResult = decodedResults.get(0);
            // Extra locations follow in this fixed order, then the main result's own location
            // last; later code relies on that last position.
            String[] auxiliaryKeys = {"signature", "picture", "document", "main"};

            for (String key : auxiliaryKeys) {
                Syledex.BKLocation auxLocation = mainResult.getLocationFromExtras(key);
                if (auxLocation != null) {
                    allLocations.add(auxLocation);
                }
            }

            if (mainResult.location != null) {
                allLocations.add(mainResult.location);
            }
        }

        deliverResults(resultsArray, allLocations.toArray(new Syledex.BKLocation[0]), image,
                null, null);

    }


    private List<Syledex.Result> filterNewResults(Syledex.Result[] results) {
        List<Syledex.Result> filteredResults = new ArrayList<>();
        if (results == null || results.length == 0) return filteredResults;

        for (Syledex.Result res : results) {
            boolean isDuplicate = false;
            // Check for the same result in pending list
            for (Syledex.Result pendingItem : pendingResults) {
                // Duplicates are matched by textualData against both the pending and the removed
                // lists; a text in either is never accepted again until the caches are cleared.
                if (pendingItem.textualData.equals(res.textualData)) { isDuplicate = true; break; }
            }
            if (isDuplicate) continue;

            // Check for the same result in removed list
            for (Syledex.Result removedItem : removedResults) {
                if (removedItem.textualData.equals(res.textualData)) { isDuplicate = true; break; }
            }
            if (isDuplicate) continue;

            // If it's not a duplicate, add it to our final list
            filteredResults.add(res);

            // A new text is marked selected before the MatchFilter check, so an unmatched result
            // is still selected and returned, only without the beep.
            selectedTexts.add(res.textualData);

            if (config != null && config.arConfig != null &&
                    config.arConfig.getARMode() == SyledexARMode.MatchFilter) {
                // In MatchFilter AR mode only matched results trigger the beep.
                if (!res.isMatched) {
                    continue;
                }
            }

            // Signal each newly accepted code
            playBeepOnSuccess();
        }
        return filteredResults;
    }

    private void deliverResults(
            Syledex.Result[] decodedResults,
            Syledex.BKLocation[] mainResultsLocations,
            Syledex.BKImage image,
            Syledex.BKLocation[] allDisplayLocations,
            BKDAnimationListener animationListener
    ) {
        // Results are filtered against the decode timeline before reporting; vibration and drawing
        // happen only when something is left.
        Syledex.Result[] resultsToReport = BarcodeBitmaps.filterRecentResults(decodeTimeline, decodedResults, 0);
        if (resultsToReport.length > 0) {
            vibrateOnSuccess();
            dispatchResultCallback(resultsToReport, mainResultsLocations, image);

            // Plain location drawing is done only with AR off and duplicate locations hidden; in
            // AR mode the AR overlay methods draw instead.
            boolean shouldDraw = config.arConfig.arMode == SyledexARMode.OFF
                    && !config.getShowDuplicatesLocations();

            if (shouldDraw) {
                overlayManager.drawResultsLocations(
                        image.width, image.height, viewOffsetX, viewHeight, allDisplayLocations,
                        config.getLocationLineColor(), config.getLocationLineWidth(),
                        animationListener
                );
            }
        } else if (resultsToReport.length == 0) {
            // When the filter leaves nothing, the callback still receives an empty array with the
            // given locations, without vibration or drawing.
            dispatchResultCallback(new Syledex.Result[0], mainResultsLocations, image);
        }
    }

    /**
     * Draws AR (Augmented Reality) location overlays for detected barcodes
     * Uses the AR cache to show animated barcode locations; new entries start unselected
     */
    private void drawArLocations(Syledex.Result[] results, Syledex.BKImage image) {

        if (results == null || results.length == 0 || image == null) {
            return;
        }

        long now = System.currentTimeMillis();

        //Reset visibility and position change flags for all cache entries//
        for (BarcodeCacheEntry e : cacheEntries) {
            if (e == null) continue;
            e.isVisible = false;
            e.positionsChanged = false;
        }

        //UPDATE OR CREATE CACHE ENTRIES//

        for (Syledex.Result r : results) {
            if (r == null || r.textualData == null || r.location == null || r.location.points == null)
                continue;

            boolean found = false;

            // Entries are matched by textualData alone; entries are never removed here, only by
            // clearCachesDelayed.
            for (BarcodeCacheEntry e : cacheEntries) {
                if (e == null) continue;

                if (e.textualData != null && e.textualData.equals(r.textualData)) {
                    found = true;
                    e.isVisible = true;


                    // With fewer than two points on either side positionsChanged stays false,
                    // though the location is still replaced.
                    if (e.currentLocation != null &&
                            e.currentLocation.points != null &&
                            e.currentLocation.points.length > 1 &&
                            r.location != null &&
                            r.location.points != null &&
                            r.location.points.length > 1) {

                        boolean posChanged = false;
                        if (!e.currentLocation.points[0].equals(r.location.points[0]))
                            posChanged = true;

                        if (!e.currentLocation.points[1].equals(r.location.points[1]))
                            posChanged = true;

                        if (posChanged) {
                            e.positionsChanged = true;
                        }
                    }

                    // Current and target are set to the same location, so the overlay gets no
                    // in-between position from this method.
                    e.currentLocation = r.location;
                    e.targetLocation = r.location;
                    e.lastDetectedTime = now;

                    break;
                }
            }

            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();

                newEntry.textualData = r.textualData;
                newEntry.currentLocation = r.location;
                newEntry.targetLocation = r.location;
                newEntry.lastDetectedTime = now;
                // This initial value lasts only until the re-sync below, which sets isSelected
                // from selectedTexts for every entry.
                newEntry.isSelected = false;
                newEntry.barcodeType = r.barcodeTypeName;
                newEntry.isVisible = true;

                // New entries always drawn once
               newEntry.shouldAnimate = true;
                 newEntry.positionsChanged = true;

                cacheEntries.add(newEntry);
            }
        }

            // RE-SYNC SELECTION //

            List<Syledex.Result> resultsSelected = new ArrayList<>();

            for (BarcodeCacheEntry e : cacheEntries) {
                if (e == null || e.textualData == null) continue;

                if (selectedTexts.contains(e.textualData)) {
                    e.isSelected = true;

                    for (Syledex.Result r : results) {
                        if (r == null || r.textualData == null) continue;
                        if (r.textualData.equals(e.textualData)) {
                            resultsSelected.add(r);
                            break;
                        }
                    }

                } else {
                    e.isSelected = false;
                }
            }

            overlayManager.drawResultsLocationsAR(
                    image.width,
                    image.height,
                    viewOffsetX,
                    viewHeight,
                    cacheEntries,
                    results,
                    config.arConfig.nonSelectedLocationLineColor,
                    config.arConfig.nonSelectedLocationLineWidth,
                    null,
                    config.arConfig.resultDisappearanceDelayMs,
                    config.arConfig.selectedLocationColor,
                    config.arConfig.headerTextColorSelected,
                    config.arConfig.headerTextColorNonSelected,
                    config.arConfig.headerShowMode,
                    config.arConfig.selectedLocationLineWidth,
                    config.arConfig.headerHeight,
                    config.arConfig.headerMinTextHeight,
                    config.arConfig.headerMaxTextHeight,
                    config.arConfig.headerVerticalTextMargin,
                    config.arConfig.headerHorizontalTextMargin,
                    config.arConfig.locationType,
                    config.arConfig.locationTransitionSpeed,
                    config.arConfig.overlayRefresh,
                    config.arConfig.headerTextFormat

            );
        }



    /**
     * Checks if any result in the array is marked as matched
     */
    private boolean hasMatchedResult(Syledex.Result[] results) {
        if (results == null || results.length == 0) return false;
        // Null elements are skipped; a null or empty array gives false.
        for (Syledex.Result result : results) {
            if (result != null && result.isMatched) {
                return true;
            }
        }
        return false;
    }


    private void notifyFlashAvailable(SoftReference<FlashAvailableCallback> localRef) {
        if (localRef != null) {
            mainHandler.post(() -> {
                FlashAvailableCallback cb = flashCallbackRef.get();
                if (cb != null) {
                    cameraManager.getCameraParams();
                    cb.onFlashAvailable(cameraManager.isFlashAvailable());
                }
                // The reference is dropped after the first run, so the flash callback fires at
                // most once.
                flashCallbackRef = null;
            });
        }
    }

    private void handleResults(List<Syledex.Result> decodedResults, Syledex.BKImage image) {

        // Without a config, scanning stops and the raw results are dispatched with no locations,
        // so none of the limit logic runs.
        if (config == null) {
            stopScanning();
            dispatchResultCallback(decodedResults.toArray(new Syledex.Result[0]), null, image);
            return;
        }

        Syledex.Result[] resultsArray = decodedResults.toArray(new Syledex.Result[0]);


        Syledex.BKLocation[] mainResultsLocations = null;
        if (config.isLocationInPreviewEnabled() ||
                (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            mainResultsLocations = BarcodeBitmaps.extractLocations(resultsArray);
        }

        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (mainResultsLocations != null) {
            allLocations.addAll(Arrays.asList(mainResultsLocations));
        }

        if (!decodedResults.isEmpty()) {
            Syledex.Result mainResult = decodedResults.get(0);
            String[] auxiliaryKeys = {"signature", "picture", "document", "main"};

            for (String key : auxiliaryKeys) {
                Syledex.BKLocation auxLocation = mainResult.getLocationFromExtras(key);
                if (auxLocation != null) {
                    allLocations.add(auxLocation);
                }
            }
            if (mainResult.location != null) {
                allLocations.add(mainResult.location);
            }
        }

        Syledex.BKLocation[] masterLocations = allLocations.toArray(new Syledex.BKLocation[0]);

        // Batch Mode and Result Limit Logic //

        // Results are emitted at session end only, or a result limit is set
        if (config.arConfig.emitResultsAtSessionEndOnly || config.arConfig.resultLimit >= 1) {

            SyledexArConfig arConfiguration = config.arConfig;
            int limit = arConfiguration.resultLimit;

            // In session-end mode nothing is delivered until at least limit results are present,
            // and nothing at all when limit is 0 or below.
            if (arConfiguration.emitResultsAtSessionEndOnly) {

                if (resultsArray.length >= limit && limit > 0) {
                    // Only the first limit results are emitted; with limit 3 and 5 results,
                    // results 0 to 2 are delivered.
                    final Syledex.Result[] resultsToEmit = Arrays.copyOfRange(resultsArray, 0, limit);

                    final Syledex.BKLocation[] mainLoc;
                    if (masterLocations != null && masterLocations.length > 0) {
                        // The last master location is the main result's own location when it has
                        // one, since it was appended after the auxiliary ones.
                        mainLoc = new Syledex.BKLocation[] { masterLocations[masterLocations.length - 1] };
                    } else {
                        mainLoc = null;
                    }
                    // Scanning is unfrozen or reset before delivery, and the cache clear runs 250
                    // ms later on the main thread.
                    if (config.arConfig.continueScanningOnLimit) {
                        this.clearCachesDelayed(250);
                        unfreezeScanning();
                    } else {
                        resetScanning();
                    }

                    deliverResults(resultsToEmit, mainLoc, image, null, null);
                }
            } else {

                // Here limit is at least 1, and reaching it only stops or continues scanning;
                // every result is still delivered, so with limit 2 and 3 results all 3 are sent.
                if (resultsArray.length >= limit) {
                    if (config.arConfig.continueScanningOnLimit) {
                        this.clearCachesDelayed(250);
                        unfreezeScanning();
                    } else {
                        stopScanning();
                    }
                }

                deliverResults(resultsArray, masterLocations, image, null, null);
            }
        } else { // No result limit
            deliverResults(resultsArray, masterLocations, image, null, null);
        }
    }

    private void clearCachesDelayed(long delayMillis) {
        // Posted to the main looper, so the clear runs on the UI thread after the delay rather
        // than inside the caller.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cacheEntries.clear();
            arVisibleEntries.clear();
            selectedTexts.clear();
            arResults.clear();
            pendingResults.clear();
            removedResults.clear();
            cachedTexts.clear();
            // Clearing the pending and removed lists lets previously seen texts be accepted again
            // as new results.
            canAcceptMoreResults = true;
        }, delayMillis);
    }
}
