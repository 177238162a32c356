package com.syledex;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;
import com.syledex.enums.SyledexARMode;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Syledex scanning view.
 */
public class SyledexView extends RelativeLayout
        implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    private CameraParamsProvider previewContainer;
    private int frameWidth;
    private int frameHeight;
    private int lastFrameWidth;
    private int lastFrameHeight;
    /**
     * Held softly, so a collected callback makes the dispatch paths send nothing.
     */
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    /**
     * Single thread, so queued tasks run in submission order.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private boolean freezeRequested = false;
    public SyledexConfig config;
    Syledex.BKImage lastImage2;
    Syledex.BKImage previousImage;
    private final Set<String> emittedBarcodes = new HashSet<>();

    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();

    /** Thumbnails sent with the results emitted at session end. */
    private final List<Bitmap> bitmapPool = new ArrayList<>();

    private Runnable pendingAction;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it is replaced from other threads, and readers take one reference and use
     * that.
     */
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];
    /** Texts that already got a thumbnail. */
    private final Set<String> cachedTexts = new HashSet<>();

    // AR state
    private boolean arEnabled = true;
    /**
     * Copy-on-write so iteration here does not fail while the list is modified elsewhere.
     */
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();
    private List<BarcodeCacheEntry> barcodeHistory = new ArrayList<>();
    private int lastViewWidth;
    private int lastViewHeight;
    private int lastRotation;
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    private Syledex.Result[] currentResults = new Syledex.Result[0];
    private List<Syledex.Result[]> resultBatches = new CopyOnWriteArrayList<>();
    Bitmap capturedBitmap = null;
    private Boolean isFlashActive = false;
    private Syledex.Result[] cachedResults = null;

    /**
     * Builds the image result and thumbnails for the given results and forwards them
     * to the result callback.
     */
    private void dispatchResultCallback(
            Syledex.Result[] results,
            Syledex.BKLocation[] locations,
            Syledex.BKImage image
    ) {
        // True only when config and arConfig exist and results are to be emitted at session end.
        boolean emitEndOnly = config != null
                && config.arConfig != null
                && config.arConfig.emitResultsAtSessionEndOnly;

        // Any AR mode other than OFF takes the AR path. OFF uses the plain image-result and
        // thumbnail path below.
        if (config.arConfig.arMode != SyledexARMode.OFF) {

            // resultCallbackRef is a SoftReference, and each queued task calls get() again, so the
            // callback those tasks use is whatever the reference holds when they run, possibly
            // null.
            if (resultCallbackRef.get() != null) {

                // Image result (AR per-frame)
                if (config != null && config.arConfig.imageResultEnabled && image != null) {

                    // GetDisplay() returns null while the view is detached, in which case rotation
                    // stays 0.
                    int rotation = 0;
                    Display display = getDisplay();
                    if (display != null)
                        rotation = display.getRotation();

                    int previewWidth = previewContainer.getPreviewView().getMeasuredWidth();
                    int previewHeight = previewContainer.getPreviewView().getMeasuredHeight();

                    // Frame size is copied into finals so the annotation task uses this image's
                    // size.
                    final int frameW = image.width, frameH = image.height;

                    byte[] data = image.pixels;
                    // Pixel arrays of zero or one byte are treated as no frame, and no image
                    // result is built.
                    if (data != null && data.length > 1) {

                        // The frame and view sizes and rotation are stored with this image so its
                        // locations can be mapped later against the state it was taken in.
                        if (config.isLocationInImageResultEnabled()) {
                            // Remember the frame state this image was taken with
                            lastFrameHeight = frameHeight;
                            lastFrameWidth = frameWidth;
                            previousImage = lastImage2;
                            lastMeasuredHeight = previewHeight;
                            lastMeasuredWidth = previewWidth;
                            lastViewWidth = getWidth();
                            lastViewHeight = getHeight();
                            lastRotation = rotation;

                            // History is rebuilt from scratch on every image result. Entries and
                            // their points are deep-copied so later changes to the live cache
                            // entries do not move the drawn history.
                            barcodeHistory.clear();
                            // While frozen, all of arVisibleEntries is kept. Otherwise only cache
                            // entries whose text is among currentResults are kept.
                            if (freezeRequested) {
                                // Copy all frozen entries to barcodeHistory
                                for (BarcodeCacheEntry entry : arVisibleEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = entry.textualData;
                                    copy.isSelected = entry.isSelected;
                                    copy.isVisible = entry.isVisible;
                                    copy.barcodeType = entry.barcodeType;
                                    copy.lastDetectedTime = entry.lastDetectedTime;
                                    copy.progress = entry.progress;

                                    // Copy currentLocation
                                    if (entry.currentLocation != null) {
                                        copy.currentLocation = new Syledex.BKLocation();
                                        copy.currentLocation.points = new Syledex.BKPoint[entry.currentLocation.points.length];
                                        for (int i = 0; i < entry.currentLocation.points.length; i++) {
                                            copy.currentLocation.points[i] = new Syledex.BKPoint(
                                                entry.currentLocation.points[i].x,
                                                entry.currentLocation.points[i].y
                                            );
                                        }
                                    }

                                    // Copy targetLocation
                                    if (entry.targetLocation != null) {
                                        copy.targetLocation = new Syledex.BKLocation();
                                        copy.targetLocation.points = new Syledex.BKPoint[entry.targetLocation.points.length];
                                        for (int i = 0; i < entry.targetLocation.points.length; i++) {
                                            copy.targetLocation.points[i] = new Syledex.BKPoint(
                                                entry.targetLocation.points[i].x,
                                                entry.targetLocation.points[i].y
                                            );
                                        }
                                    }

                                    barcodeHistory.add(copy);
                                }
                            } else {
                                // Copy cacheEntries to barcodeHistory (current locations)
                                for (BarcodeCacheEntry entry : cacheEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = entry.textualData;
                                    copy.isSelected = entry.isSelected;
                                    copy.isVisible = entry.isVisible;
                                    copy.barcodeType = entry.barcodeType;
                                    copy.lastDetectedTime = entry.lastDetectedTime;
                                    copy.progress = entry.progress;
                                    
                                    // Copy currentLocation
                                    if (entry.currentLocation != null) {
                                        copy.currentLocation = new Syledex.BKLocation();
                                        copy.currentLocation.points = new Syledex.BKPoint[entry.currentLocation.points.length];
                                        for (int i = 0; i < entry.currentLocation.points.length; i++) {
                                            copy.currentLocation.points[i] = new Syledex.BKPoint(
                                                entry.currentLocation.points[i].x,
                                                entry.currentLocation.points[i].y
                                            );
                                        }
                                    }
                                    
                                    // Copy targetLocation
                                    if (entry.targetLocation != null) {
                                        copy.targetLocation = new Syledex.BKLocation();
                                        copy.targetLocation.points = new Syledex.BKPoint[entry.targetLocation.points.length];
                                        for (int i = 0; i < entry.targetLocation.points.length; i++) {
                                            copy.targetLocation.points[i] = new Syledex.BKPoint(
                                                entry.targetLocation.points[i].x,
                                                entry.targetLocation.points[i].y
                                            );
                                        }
                                    }
                                    
                                    // Check if this entry matches any current result (for filtering)
                                    for (Syledex.Result currentResult : currentResults) {
                                        if (currentResult.textualData != null && copy.textualData != null) {
                                            if (currentResult.textualData.equals(copy.textualData)) {
                                                barcodeHistory.add(copy);
                                            }
                                        }
                                    }
                                }
                            }

                            // Set of currently present barcode texts for filtering, else of the cached results
                            Set<String> currentTexts = new HashSet<>();
                            if (currentResults != null) {
                                for (Syledex.Result r : currentResults) {
                                    if (r != null && r.textualData != null) {
                                        currentTexts.add(r.textualData);
                                    }
                                }
                            }
                            if (currentTexts.isEmpty() && cachedResults != null) {
                                for (Syledex.Result r : cachedResults) {
                                    if (r != null && r.textualData != null) {
                                        currentTexts.add(r.textualData);
                                    }
                                }
                            }

                            // Match Filter mode builds its entries straight from the results
                            boolean isMatchFilterMode = (config.arConfig.arMode == SyledexARMode.MatchFilter);

                            // Entries to draw on the image result
                            List<BarcodeCacheEntry> displayEntries = new ArrayList<>();
                            // Match Filter entries come straight from results. A result must pass
                            // the matched filter when displayOnlyMatchedResults is set and be
                            // among currentTexts. Only the first result for each text is kept.
                            if (isMatchFilterMode) {
                                boolean onlyMatched = config.arConfig.displayOnlyMatchedResults;
                                Set<String> addedByText = new HashSet<>();

                                if (results != null) {
                                    for (Syledex.Result res : results) {
                                        if (res == null || res.textualData == null) continue;

                                        if (onlyMatched && !res.isMatched) continue;
                                        if (!currentTexts.contains(res.textualData)) continue;
                                        if (!addedByText.add(res.textualData)) continue;

                                        // The location is taken from the "picture" extra first,
                                        // then "main", then the result's own location. Results
                                        // with no points are skipped.
                                        Syledex.BKLocation loc =
                                                res.getLocationFromExtras("picture") != null
                                                        ? res.getLocationFromExtras("picture")
                                                        : res.getLocationFromExtras("main") != null
                                                        ? res.getLocationFromExtras("main")
                                                        : res.location;

                                        if (loc == null || loc.points == null || loc.points.length == 0) continue;

                                        BarcodeCacheEntry noCache = new BarcodeCacheEntry();
                                        noCache.textualData = res.textualData;
                                        // Selection mirrors the match flag, and the timestamp is
                                        // the time this image result was built.
                                        noCache.isSelected = res.isMatched;
                                        noCache.isVisible = true;
                                        noCache.barcodeType = res.barcodeTypeName;
                                        noCache.lastDetectedTime = System.currentTimeMillis();

                                        noCache.currentLocation = new Syledex.BKLocation();
                                        noCache.currentLocation.points = new Syledex.BKPoint[loc.points.length];
                                        for (int k = 0; k < loc.points.length; k++) {
                                            noCache.currentLocation.points[k] = new Syledex.BKPoint(
                                                    loc.points[k].x, loc.points[k].y
                                            );
                                        }

                                        displayEntries.add(noCache);
                                    }
                                }
                            } else {
                                // A frozen session draws arVisibleEntries, otherwise cacheEntries.
                                // The copy lets the loop run while the live lists change.
                                List<BarcodeCacheEntry> visibleEntries = freezeRequested ? arVisibleEntries : cacheEntries;
                                List<BarcodeCacheEntry> safeVisible = visibleEntries != null ? new ArrayList<>(visibleEntries) : Collections.emptyList();

                                Set<String> matchedSet = new HashSet<>();
                                if (results != null) {
                                    for (Syledex.Result r : results) {
                                        if (r != null && r.textualData != null) {
                                            matchedSet.add(r.textualData);
                                        }
                                    }
                                }

                                // 1) Add cached entries that appear in the results and have a location
                                for (BarcodeCacheEntry entry : safeVisible) {
                                    if (entry != null && entry.textualData != null
                                            && matchedSet.contains(entry.textualData)
                                            && currentTexts.contains(entry.textualData)) {
                                        if (entry.currentLocation != null
                                                && entry.currentLocation.points != null
                                                && entry.currentLocation.points.length != 0) {
                                            displayEntries.add(copyCacheEntry(entry));
                                        }
                                    }
                                }

                                // 2) If none was added, build entries from the current results
                                if (displayEntries.isEmpty() && results != null) {
                                    for (Syledex.Result r : results) {
                                        if (r == null || r.textualData == null) continue;
                                        if (!currentTexts.contains(r.textualData)) continue;
                                        Syledex.BKLocation loc =
                                                r.getLocationFromExtras("picture") != null
                                                        ? r.getLocationFromExtras("picture")
                                                        : r.getLocationFromExtras("main") != null
                                                        ? r.getLocationFromExtras("main")
                                                        : r.location;
                                        if (loc == null || loc.points == null || loc.points.length == 0) continue;
                                        BarcodeCacheEntry fromResults = new BarcodeCacheEntry();
                                        fromResults.textualData = r.textualData;
                                        fromResults.isSelected = true;
                                        fromResults.isVisible = true;
                                        fromResults.barcodeType = r.barcodeTypeName;
                                        fromResults.currentLocation = new Syledex.BKLocation();
                                        fromResults.currentLocation.points = new Syledex.BKPoint[loc.points.length];
                                        for (int k = 0; k < loc.points.length; k++) {
                                            fromResults.currentLocation.points[k] = new Syledex.BKPoint(loc.points[k].x, loc.points[k].y);
                                        }
                                        displayEntries.add(fromResults);
                                    }
                                }
                            }

                            // decodeExecutor runs one task at a time in submission order, so this
                            // annotation finishes before any dispatch task queued later in this
                            // call, and that task then reads the capturedBitmap written here.
                            // Moving the dispatch off this executor would let it send a stale or
                            // null image.
                            if (!displayEntries.isEmpty()) {
                                final int finalRotation = rotation;
                                final boolean finalIsMatchFilterMode = isMatchFilterMode;
                                
                                decodeExecutor.execute(() -> {
                                    // Snapshot so the annotation works on a fixed list while
                                    // resultBatches changes.
                                    List<Syledex.Result[]> batchesCopy = new ArrayList<>(resultBatches);
                                    
                                    this.capturedBitmap = BarcodeBitmaps.createAnnotatedImageWithFlip(
                                            batchesCopy,
                                            image,
                                            displayEntries,
                                            finalRotation,
                                            frameW,
                                            frameH,
                                            config.arConfig.nonSelectedLocationLineColor,
                                            config.arConfig.nonSelectedLocationLineWidth,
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
                                            getWidth(),
                                            getHeight(),
                                            previewContainer.getPreviewView().getMeasuredWidth(),
                                            previewContainer.getPreviewView().getMeasuredHeight(),
                                            config.arConfig.headerTextFormat,
                                            config.getSyledexResolution(),
                                            !finalIsMatchFilterMode
                                    );
                                    // DisplayEntries is local to this call and captured by the
                                    // task, so clearing it affects only this task.
                                    displayEntries.clear();
                                });
                            }
                            else {
                                // No entry qualified, so the overlay is drawn without locations,
                                // using the plain location line settings rather than the AR
                                // colours.
                                this.capturedBitmap = BarcodeBitmaps.createRotatedOverlay(
                                        image,
                                        rotation,
                                        getWidth(),
                                        getHeight(),
                                        previewWidth,
                                        previewHeight,
                                        null,
                                        config.getLocationLineColor(),
                                        config.getLocationLineWidth());
                            }


                        } else {
                            // Location drawing is off, so the overlay carries no locations.
                            this.capturedBitmap = BarcodeBitmaps.createRotatedOverlay(
                                    image,
                                    rotation,
                                    getWidth(),
                                    getHeight(),
                                    previewWidth,
                                    previewHeight,
                                    null,
                                    config.getLocationLineColor(),
                                    config.getLocationLineWidth());
                        }
                    }
                }

                // capturedBitmap is a field that is only reassigned when an image result is built,
                // so when the image result is off or the frame has no pixels, the bitmap from an
                // earlier call is sent again.
                Context context = getContext();
                // Without thumbnails only the image result is sent
                if (!config.arConfig.barcodeThumbnailOnResult) {
                    decodeExecutor.execute(() ->
                            BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results,null, capturedBitmap));
                    return;
                }

                // Barcode thumbnail path
                if (image == null || image.pixels == null || image.pixels.length <= 1) return;
                Bitmap barcodeMain = BarcodeBitmaps.createThumbnail(image);
                if (barcodeMain == null || barcodeMain.getWidth() <= 0 || barcodeMain.getHeight() <= 0) return;

                List<Bitmap> thumbs = new ArrayList<>();

                // Returns the first non-empty point set of "picture", "main" or the result's
                // location, else null. On null the whole thumbnail is used instead of a crop.
                Function<Syledex.Result, Syledex.BKPoint[]> extractPoints = r -> {
                    if (r == null) return null;
                    if (r.getLocationFromExtras("picture") != null && r.getLocationFromExtras("picture").points != null && r.getLocationFromExtras("picture").points.length > 0)
                        return r.getLocationFromExtras("picture").points;
                    if (r.getLocationFromExtras("main") != null && r.getLocationFromExtras("main").points != null && r.getLocationFromExtras("main").points.length > 0)
                        return r.getLocationFromExtras("main").points;
                    return r.location != null && r.location.points != null && r.location.points.length > 0
                            ? r.location.points
                            : null;
                };

                // Session-end mode with InteractiveDisabled makes a thumbnail from the last result
                // only.
                if (emitEndOnly && config.arConfig.arMode == SyledexARMode.InteractiveDisabled) {
                    if (results != null && results.length > 0) {
                        Syledex.Result r = results[results.length - 1];
                        Syledex.BKPoint[] pts = extractPoints.apply(r);
                        Bitmap out = pts != null
                                ? BarcodeBitmaps.cropBlurredRegion(barcodeMain, pts, 10f, 0f,
                                getDisplayRotationDegrees(), context)
                                : barcodeMain;
                        if (out != null) thumbs.add(out);
                    }
                } else if (emitEndOnly && config.arConfig.arMode != SyledexARMode.InteractiveDisabled && config.arConfig.arMode != SyledexARMode.OFF) {
                    // Other AR modes in session-end mode build thumbnails from latestResults, read
                    // once into buf because another thread may replace the volatile field.
                    Syledex.Result[] buf = latestResults != null ? latestResults : new Syledex.Result[0];

                    for (Syledex.Result r : buf) {
                        // A failing crop is logged and skipped so the other thumbnails are still
                        // built.
                        try {
                            Syledex.BKPoint[] pts = extractPoints.apply(r);
                            Bitmap out = pts != null
                                    ? BarcodeBitmaps.cropBlurredRegion(
                                    barcodeMain, pts, 10f, 0f,
                                    getDisplayRotationDegrees(), context)
                                    : barcodeMain;
                            if (out != null) thumbs.add(out);
                        } catch (Exception e) {
                            Log.e("ResultCallbackError", "IE emitEndOnly thumb build error for: " + (r != null ? r.textualData : "null"), e);
                        }
                    }
                } else {
                    // Per-frame mode makes a thumbnail only for texts not yet in cachedTexts.
                    // Thumbs can therefore be shorter than results and is not index-aligned with
                    // it.
                    if (results != null) {
                        for (Syledex.Result r : results) {
                            if (r == null) continue;
                            try {
                                if (r.textualData == null || cachedTexts.contains(r.textualData)) continue;

                                Syledex.BKPoint[] pts = extractPoints.apply(r);
                                Bitmap out = pts != null
                                        ? BarcodeBitmaps.cropBlurredRegion(barcodeMain, pts, 10f, 0f,
                                        getDisplayRotationDegrees(), context)
                                        : barcodeMain;

                                if (out != null) {
                                    thumbs.add(out);
                                    // The text is marked only after a crop succeeds, so a text
                                    // whose crop failed or threw gets another try on the next
                                    // call.
                                    cachedTexts.add(r.textualData); // only add to cache on success
                                }
                            } catch (Exception e) {
                                Log.e("ResultCallbackError", "Error handling result: " + r.textualData, e);
                            }
                        }
                    }
                }

                // Copied to an array so the queued task does not share the list.
                Bitmap[] thumbArray = thumbs.toArray(new Bitmap[0]);
                // Snapshot taken before queuing so the dispatch sends the pool as it was now, even
                // though the same task clears the pool right after.
                Bitmap[] histSnapshot = bitmapPool.toArray(new Bitmap[0]);
                // In session-end mode the callback gets the bitmapPool snapshot taken above, not
                // this call's thumbs. The pool, bitmapCache and emittedBarcodes are then cleared
                // on the executor thread after that dispatch.
                if (config.arConfig.emitResultsAtSessionEndOnly) {
                    decodeExecutor.execute(() -> {
                        BarcodeBitmaps.dispatchResultCallback(
                                resultCallbackRef.get(),
                                results,
                                histSnapshot,
                                capturedBitmap
                        );

                        bitmapPool.clear();
                        bitmapCache.clear();
                        emittedBarcodes.clear();
                    });
                } else {
                    decodeExecutor.execute(() -> BarcodeBitmaps.dispatchResultCallback(
                            resultCallbackRef.get(), results, thumbArray, capturedBitmap));
                }
            }
        } else {
            // AR mode OFF: this path is used and sends one callback per call when the callback is
            // present.
            if (resultCallbackRef.get() != null) {
                Bitmap overlayImage = null;
                // Image result
                if (config != null && config.isImageResultEnabled() && image != null) {
                    int rotation = 0;
                    Display display = getDisplay();
                    if (display != null)
                        rotation = display.getRotation();

                    int previewWidth = previewContainer.getPreviewView().getMeasuredWidth();
                    int previewHeight = previewContainer.getPreviewView().getMeasuredHeight();

                    byte[] data = image.pixels;

                    if (data != null && data.length > 1) {
                        // Locations are drawn only when location-in-image-result is enabled.
                        overlayImage = BarcodeBitmaps.createRotatedOverlay(
                                image,
                                rotation,
                                getWidth(),
                                getHeight(),
                                previewWidth,
                                previewHeight,
                                (config.isLocationInImageResultEnabled()) ? locations : null,
                                config.getLocationLineColor(),
                                config.getLocationLineWidth());
                    }
                }
                Context context = getContext();
                // Main thumbnail
                if (config.getThumbnailOnResulEnabled()) {
                    // Returns without any dispatch when there is no usable frame, so overlayImage
                    // built above is dropped too.
                    if (image == null || image.pixels == null || image.pixels.length <= 1) return;
                    Bitmap barcodeMain = BarcodeBitmaps.createThumbnail(image);
                    if (barcodeMain == null || barcodeMain.getWidth() <= 0 || barcodeMain.getHeight() <= 0) return;

                    // Results must hold at least one entry here because results[length - 1] is
                    // read without a check. Only the last result gets a thumbnail.
                    if (emitEndOnly) {
                        Bitmap[] thumbs = new Bitmap[1];
                        Syledex.Result r = results[results.length - 1];
                        Bitmap finalResult = null;
                        if (r.getLocationFromExtras("picture") != null) {
                            finalResult = cropBitmapToPoints(barcodeMain,r.getLocationFromExtras("picture").points,0,false);
                        } else if (r.getLocationFromExtras("main") != null) {
                            finalResult = cropBitmapToPoints(barcodeMain,r.getLocationFromExtras("main").points,0,false);
                        } else {
                            finalResult = BarcodeBitmaps.cropBlurredRegion(
                                    barcodeMain,
                                    r.location!= null ? r.location.points: null,
                                    10f,
                                    0f,
                                    getDisplayRotationDegrees(), context);
                        }
                        thumbs[0] = finalResult;

                        // Without a "main" extra, the image stored as "main" is the blurred
                        // location crop, even when thumbs[0] came from the "picture" extra.
                        if(r.getLocationFromExtras("main") == null){
                            finalResult = BarcodeBitmaps.cropBlurredRegion(
                                    barcodeMain,
                                    r.location!= null ? r.location.points: null,
                                    10f,
                                    0f,
                                    getDisplayRotationDegrees(), context);
                        }

                        addImage(finalResult,"main",r.images, results);

                        // This branch dispatches on the calling thread, unlike the AR branch,
                        // which dispatches through decodeExecutor.
                        BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results, thumbs, overlayImage);

                    } else {
                        // Build per-result thumbnails
                        Bitmap[] thumbs = new Bitmap[results.length];
                        Bitmap[] thumbs2 = new Bitmap[results.length];

                        for (int i = 0; i < results.length; i++) {
                            // Each result is cropped separately so one failure leaves only its own
                            // slot null.
                            try {
                                Syledex.Result r = results[i];

                                if (r.getLocationFromExtras("picture") != null) {
                                    thumbs[i] = cropBitmapToPoints(barcodeMain, results[i].getLocationFromExtras("picture").points,0,false);
                                } else if (results[i].getLocationFromExtras("main") != null) {
                                    thumbs[i] = cropBitmapToPoints(barcodeMain, results[i].getLocationFromExtras("main").points,0,false);
                                } else {
                                    Syledex.BKPoint[] p = results[i].location.points;

                                    // Get current screen rotation
                                    int rotation = 0;
                                    Display display = getDisplay();
                                    if (display != null) {
                                        rotation = display.getRotation();
                                    }
                                    // Maps the display rotation to the orientation argument of the
                                    // document warp.
                                    int sensorOrientation;
                                    switch (rotation) {
                                        case 0:
                                            sensorOrientation = 3;
                                            break;
                                        case 2:
                                            sensorOrientation = 2;
                                            break;
                                        case 3:
                                            sensorOrientation = 1;
                                            break;
                                        default:
                                            sensorOrientation = 0;
                                            break;
                                    }
                                    // Results of type "Document" without a picture or main extra
                                    // get a perspective warp of their location. The other types
                                    // get a blurred crop.
                                    if ("Document".equals(results[i].barcodeTypeName)) {
                                        thumbs[i] = Syledex.BKImageUtils.warpBitmapFromLocationPoints(
                                                barcodeMain,
                                                p,
                                                0,
                                                0,
                                                1.58f,
                                                sensorOrientation,
                                                0f,
                                                true
                                        );
                                    }  else {
                                        // fallback: normal blurred crop
                                        Syledex.BKPoint[] pts = (results[i].location != null) ? results[i].location.points : null;
                                        thumbs[i] = BarcodeBitmaps.cropBlurredRegion(
                                                barcodeMain,
                                                pts,
                                                10f,
                                                0f,
                                            getDisplayRotationDegrees(), context);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                            }
                        }

                        // Extra images are attached from the first result only, however many
                        // results there are.
                        if (results.length > 0) {
                            addResultImage(barcodeMain,results[0],"picture","picture", false);
                            addResultImage(barcodeMain,results[0],"document","document", false);
                            addResultImage(barcodeMain,results[0],"signature","signature", false);
                            addResultImage(barcodeMain,results[0],"main","main", false);
                        }

                        BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results, thumbs, overlayImage);
                    }
                } else {
                    BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results, null, overlayImage);
                }

            }
        }


    }

}
