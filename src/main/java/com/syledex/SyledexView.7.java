package com.syledex;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    public SyledexConfig config;

    private static ImageView overlayImageView;
    private BKDOverlayManager overlayManager;
    Syledex.BKImage previousImage;

    private SoftReference<SyledexResultCallback> resultCallbackRef;

    private int frameCount2 = 0;
    private boolean resultsEmitted = false;

    private final Set<String> emittedBarcodes = new HashSet<>();

    private int frameCounter;
    private int fpsCounter;
    private int frameDisplayWidth;

    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];

    Syledex.BKImage lastImage2;

    private float currentZoom = 1.0f;
    private boolean isFlashEnabled = false;
    private int cameraOrientation;

    private int viewOffsetX = 0;
    private int viewHeight = 0;

    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>();

    private Bitmap cachedOverlayBitmap;

    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();


    private List<Syledex.Result[]> resultBatches = new CopyOnWriteArrayList<>();

    private Boolean isFlashActive = false;

    private Runnable pendingAction;

    private Syledex.Result[] cachedResults = null;

    private void updateArCacheAndDraw(Syledex.Result[] results, Syledex.BKImage frame) {
        // Legacy path: if ARConfig missing or disabled, just draw
        if (config == null || config.arConfig == null || config.arConfig.resultLimit < 1) {
            drawArOverlay(results, frame);
            return;
        }


        final long now = System.currentTimeMillis();
        final int limit = Math.max(0, config.arConfig.resultLimit);
        // A negative delay is treated as 0, so an entry then stays alive only while it is
        // detected.
        final long disappearMs = Math.max(0, config.arConfig.resultDisappearanceDelayMs);

        // Reset visibility each frame
        for (BarcodeCacheEntry bc : cacheEntries) {
            bc.isVisible = false;
            bc.positionsChanged = false;
            bc.isSelected = false;
        }

        // Upsert results -> visibility + location/type + lastDetectedTime
        if (results != null) {
            for (Syledex.Result r : results) {
                boolean found = false;
                for (BarcodeCacheEntry bc : cacheEntries) {
                    // Entries are matched by textualData alone. The first match wins, and a result
                    // with null text always creates a new entry.
                    if (bc.textualData != null && bc.textualData.equals(r.textualData)) {
                        found = true;
                        bc.isVisible = true;
                        if (bc.currentLocation != null && bc.currentLocation.points != null && r.location != null && r.location.points != null &&
                                bc.currentLocation.points.length >= 2 && r.location.points.length >= 2) {
                            // Only the first two corner points are compared to decide whether the
                            // position moved.
                            if (!bc.currentLocation.points[0].equals(r.location.points[0]) || !bc.currentLocation.points[1].equals(r.location.points[1])) {
                                bc.positionsChanged = true;
                            }
                        } else {
                            bc.positionsChanged = true;
                        }
                        bc.lastDetectedTime = now;
                        bc.currentLocation = bc.targetLocation = r.location;
                        break;
                    }
                }
                if (!found) {
                    BarcodeCacheEntry neu = new BarcodeCacheEntry();
                    neu.textualData = r.textualData;
                    neu.targetLocation = neu.currentLocation = r.location;
                    neu.lastDetectedTime = now;
                    neu.barcodeType = r.barcodeTypeName;
                    neu.isVisible = true;
                    neu.shouldAnimate = true;
                    neu.positionsChanged = true;
                    // This method only adds entries; it does not remove expired ones.
                    cacheEntries.add(neu);
                }
            }
        }


        HashSet<String> newSelectable = new HashSet<>();
        HashSet<String> newNotAnimating = new HashSet<>();

        // Build a quick lookup of the set that’s allowed to appear this frame

        HashSet<String> allowedToShow = new HashSet<>();
        // Only the first `limit` pending results may be selected in this frame.
        if (pendingResults != null) {
            int max = Math.min(limit, pendingResults.size());
            for (int i = 0; i < max; i++) {
                Syledex.Result r = pendingResults.get(i);
                if (r != null && r.textualData != null) {
                    allowedToShow.add(r.textualData);
                }
            }
        }

        for (BarcodeCacheEntry bc : cacheEntries) {
            boolean withinWindow = now - bc.lastDetectedTime <= disappearMs;

            // An entry stays alive while it is detected or until disappearMs has passed since it
            // was last seen.
            boolean alive = bc.isVisible || withinWindow;

            // This is “selection” candidate: only barcodes that are allowed AND alive AND not yet emitted
            if (bc.textualData != null && allowedToShow.contains(bc.textualData) && alive && !emittedBarcodes.contains(bc.textualData)) {
                bc.isSelected = true;
                newSelectable.add(bc.textualData);
            } else {
                bc.isSelected = false;
            }


            // Already emitted and still alive: drawn without animation.
            if (bc.textualData != null && emittedBarcodes.contains(bc.textualData)) {
                if (alive) {
                    newNotAnimating.add(bc.textualData);
                }
            }
        }

        // Emitted entries come first, then selectable ones. The results array follows the same
        // order.
        List<BarcodeCacheEntry> entriesForOverlay = new ArrayList<>();
        for (BarcodeCacheEntry bc : cacheEntries) {
             if (bc.textualData != null && newNotAnimating.contains(bc.textualData)) {
                entriesForOverlay.add(bc);
            }
        }

        for (BarcodeCacheEntry bc : cacheEntries) {
            if (bc.textualData != null && newSelectable.contains(bc.textualData)) {
                entriesForOverlay.add(bc);
            }
        }


        List<Syledex.Result> filteredResultsForOverlay = new ArrayList<>();

        if (results != null) {
            for (Syledex.Result r : results) {
                if (r == null || r.textualData == null) continue;
                if (newNotAnimating.contains(r.textualData)) {
                    filteredResultsForOverlay.add(r);
                }
            }
        }


        if (results != null) {
            for (Syledex.Result r : results) {
                if (r == null || r.textualData == null) continue;
                if (newSelectable.contains(r.textualData)) {
                    filteredResultsForOverlay.add(r);
                }
            }
        }

        Syledex.Result[] resultsForOverlay = filteredResultsForOverlay.toArray(new Syledex.Result[0]);


        // frame and overlayManager must not be null at this point.
        overlayManager.drawResultsLocationsAR(frame.width, frame.height, viewOffsetX, viewHeight, entriesForOverlay, resultsForOverlay, config.arConfig.nonSelectedLocationLineColor,config.arConfig.nonSelectedLocationLineWidth, null, config.arConfig.resultDisappearanceDelayMs, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, config.arConfig.locationTransitionSpeed, config.arConfig.overlayRefresh, config.arConfig.headerTextFormat);
    }



    private void deliverConsideredResults(List<Syledex.Result> consideredResults, Syledex.BKImage image) {
        // Without a config, scanning stops and results are passed on without locations.
        if (config == null) {
            stopScanning();
            notifyResults(consideredResults.toArray(new Syledex.Result[0]), null, image);
            return;
        }

        Syledex.Result[] consideredArray = consideredResults.toArray(new Syledex.Result[0]);
        // Locations are extracted only when the preview or the image result needs them.
        // resultCallbackRef itself must not be null.
        Syledex.BKLocation[] locations = null;
        if (config.isLocationInPreviewEnabled() || ((resultCallbackRef.get() != null && config.isImageResultEnabled() &&
                config.isLocationInImageResultEnabled()))) {
            locations = BarcodeBitmaps.extractLocations(consideredArray);
        }

        List<Syledex.BKLocation> listToCache = new ArrayList<>();
        if (locations != null) listToCache.addAll(Arrays.asList(locations));

        if (!consideredResults.isEmpty()) {
            Syledex.Result r1 = consideredResults.get(0);
            // Extra locations of the first result are appended in this key order, then its main
            // location, after the extracted ones.
            String[] keys = {"signature", "picture", "document", "main"};
            for (String key : keys) {
                Syledex.BKLocation loc = r1.getLocationFromExtras(key);
                if (loc != null) listToCache.add(loc);
            }
            if (r1.location != null) listToCache.add(r1.location);
        }

        deliverResults(consideredArray, listToCache.toArray(new Syledex.BKLocation[0]), image, null, null);

    }

    // Maps the location's points from image to view coordinates for the current rotation
    // and tests whether the touch point falls inside them.
    private boolean isTouchInsideLocation(float ex, float ey, Syledex.BKLocation loc, int imageW, int imageH, int offsetX, int offsetY) {

        Display display = getDisplay();
        if (display == null) return false;
        int rotation = display.getRotation();

        // Portrait rotations scale image width onto the preview height (offsetY), landscape ones
        // onto the preview width (offsetX). For example, imageW 1920 and offsetY 2400 give a scale
        // of 1.25.
        final float scaleFactor = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? (float) offsetY / imageW : (float) offsetX / imageW;
        // The preview can be larger than this view and centred on it, so half the overflow is
        // subtracted. For example, offsetX 1350 and width 1080 shift x by 135.
        final float offsetXDrawing = (offsetX - getWidth()) / 2f;
        final float offsetYDrawing = (offsetY - getHeight()) / 2f;

        float[] xs = new float[4];
        float[] ys = new float[4];

        // loc.points must hold at least four points; only the first four are mapped.
        for (int i = 0; i < 4; i++) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    xs[i] = loc.points[i].x * scaleFactor - offsetXDrawing;
                    ys[i] = loc.points[i].y * scaleFactor - offsetYDrawing;
                    break;
                case Surface.ROTATION_180:
                    xs[i] = loc.points[i].y * scaleFactor - offsetXDrawing;
                    ys[i] = (imageW - loc.points[i].x) * scaleFactor - offsetYDrawing;
                    break;
                case Surface.ROTATION_270:
                    xs[i] = (imageW - loc.points[i].x) * scaleFactor - offsetXDrawing;
                    ys[i] = (imageH - loc.points[i].y) * scaleFactor - offsetYDrawing;
                    break;
                case Surface.ROTATION_0:
                default:
                    // At ROTATION_0 the image is turned a quarter turn into the view: view x comes
                    // from (imageH - y) and view y from the image x.
                    xs[i] = (imageH - loc.points[i].y) * scaleFactor - offsetXDrawing;
                    ys[i] = loc.points[i].x * scaleFactor - offsetYDrawing;
                    break;
            }
        }


        if (config.arConfig.locationType == SyledexARLocationType.TIGHT || config.arConfig.locationType == SyledexARLocationType.NONE) {
            // Create path and bounds
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < 4; i++) {
                path.lineTo(xs[i], ys[i]);
            }
            path.close();

            RectF bounds = new RectF();
            path.computeBounds(bounds, true);

            Region region = new Region();
            // The region is clipped to the path's bounds. Coordinates are truncated to int, so a
            // touch on a fractional edge can fall outside.
            region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

            return region.contains((int) ex, (int) ey);
        } else {
            float minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
            float maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
            float minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
            float maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
            // Other location types test the axis-aligned box around the four points, widened by 20
            // view pixels on each side so small codes stay easy to tap.
            float slop = 20f;
            return ex >= minX - slop && ex <= maxX + slop && ey >= minY - slop && ey <= maxY + slop;
        }
    }

    private void deliverResultsWithLimit(List<Syledex.Result> consideredResults, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            notifyResults(consideredResults.toArray(new Syledex.Result[0]), null, image);
            return;
        }

        Syledex.Result[] consideredArray = consideredResults.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations = null;
        if (config.isLocationInPreviewEnabled() || ((resultCallbackRef.get() != null && config.isImageResultEnabled() &&
                config.isLocationInImageResultEnabled()))) {
            locations = BarcodeBitmaps.extractLocations(consideredArray);
        }

        List<Syledex.BKLocation> listToCache = new ArrayList<>();
        if (locations != null) listToCache.addAll(Arrays.asList(locations));

        if (!consideredResults.isEmpty()) {
            Syledex.Result r1 = consideredResults.get(0);
            String[] keys = {"signature", "picture", "document", "main"};
            for (String key : keys) {
                Syledex.BKLocation loc = r1.getLocationFromExtras(key);
                if (loc != null) listToCache.add(loc);
            }
            if (r1.location != null) listToCache.add(r1.location);
        }

        Syledex.BKLocation[] convertLocationList = listToCache.toArray(new Syledex.BKLocation[0]);

        // With no limit and no session-end mode, every call delivers all results at once and
        // scanning goes on.
        if ((!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1)) {
            deliverResults(consideredArray, convertLocationList, image, null, null);
            return;
        }

        int resultLimit = config.arConfig.resultLimit;
        if (config.arConfig.emitResultsAtSessionEndOnly) {

            // Session-end mode waits until the limit is reached. If resultLimit is below 1 here,
            // this branch delivers nothing.
            if (consideredArray.length >= resultLimit && resultLimit > 0) {
                final Syledex.Result[] rangedResults = java.util.Arrays.copyOfRange(consideredArray, 0, resultLimit);


                final java.util.Set<String> rangedKeys = new java.util.HashSet<>();
                for (Syledex.Result r : rangedResults) {
                    if (r == null) continue;
                    // Results are matched by text and type together; a null field counts as empty.
                    String td = r.textualData != null ? r.textualData : "";
                    String tp = r.barcodeTypeName != null ? r.barcodeTypeName : "";
                    rangedKeys.add(td + "§" + tp);
                }


                java.util.List<Syledex.Result> cachedMatches = new java.util.ArrayList<>();
                if (cachedResults != null) {
                    for (Syledex.Result r : cachedResults) {
                        if (r == null) continue;
                        String td = r.textualData != null ? r.textualData : "";
                        String tp = r.barcodeTypeName != null ? r.barcodeTypeName : "";
                        if (rangedKeys.contains(td + "§" + tp)) {
                            cachedMatches.add(r);
                        }
                    }
                }


                // latestResults keeps only the cached results whose text and type match one of the
                // delivered ones.
                this.latestResults = cachedMatches.toArray(new Syledex.Result[0]);


                Syledex.BKLocation[] selectedLocation = null;
                if (convertLocationList != null && convertLocationList.length > 0) {
                    // Only the last location is passed on. When the first result has a location,
                    // that is the one, since it was appended last.
                    selectedLocation = new Syledex.BKLocation[]{convertLocationList[convertLocationList.length - 1]};
                }
                deliverResults(rangedResults, selectedLocation, image, null, null);
                stopCameraAndHidePreview();
                resultsEmitted = true;
                // The reset runs 400 ms later on the main thread, after the camera has been
                // stopped and the preview hidden.
                new Handler(Looper.getMainLooper()).postDelayed(() -> resetScanning(), 400);
            }
        } else {
            // copyOfRange pads with nulls when fewer results than the limit exist. This array is
            // only delivered when the length reaches the limit.
            final Syledex.Result[] rangedResults = java.util.Arrays.copyOfRange(consideredArray, 0, config.arConfig.resultLimit);
            Syledex.BKLocation[] selectedLocation = null;
            if (convertLocationList != null && convertLocationList.length > 0) {
                selectedLocation = new Syledex.BKLocation[]{convertLocationList[convertLocationList.length - 1]};
            }
            // For example, with limit 3 and 5 results, the first 3 are delivered and the camera
            // stops; with 2 results, both are delivered and scanning goes on.
            if (consideredArray.length >= resultLimit) {
                deliverResults(rangedResults, selectedLocation, image, null, null);
                stopCameraAndHidePreview();
                resultsEmitted = true;
                // This branch clears the emitted set so the next session can select the same codes
                // again.
                emittedBarcodes.clear();
                new Handler(Looper.getMainLooper()).postDelayed(() -> resetScanning(), 400);
            } else {
                deliverResults(consideredArray, convertLocationList, image, null, null);
            }
        }
    }

    private void toggleSelectionAt(float ex, float ey) {
        // Entries are hit-tested in list order. Only the first entry under the touch is toggled.
        // previousImage must not be null.
        for (BarcodeCacheEntry bc : arVisibleEntries) {
            if (bc.currentLocation == null) continue;

            if (isTouchInsideLocation(ex, ey, bc.currentLocation, previousImage.width, previousImage.height, viewOffsetX, viewHeight)) {
                bc.isSelected = !bc.isSelected;

                // The batches are copied first, so the overlay is built from a fixed snapshot.
                List<Syledex.Result[]> resultsToShow = new ArrayList<>(resultBatches);
                // must coordinate the results with the positions.
                cachedOverlayBitmap = BarcodeBitmaps.createAnnotatedImage(resultsToShow,
                        previousImage, arVisibleEntries,
                        frameCounter,
                        fpsCounter,
                        cameraOrientation,
                        config.arConfig.nonSelectedLocationLineColor, config.arConfig.nonSelectedLocationLineWidth, config.arConfig.selectedLocationColor,
                        config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight,
                        config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, getWidth(), getHeight(),viewOffsetX, viewHeight, config.arConfig.headerTextFormat, config.getSyledexResolution());


                // overlayImageView is static, so every instance of this view shares the same image
                // view.
                overlayImageView.setImageBitmap(cachedOverlayBitmap);
                break;
            }
        }
    }

}
