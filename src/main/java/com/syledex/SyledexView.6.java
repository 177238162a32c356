package com.syledex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.cameramanager.BKDCameraUtils;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDAnimationListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SyledexView is a view component for scanning barcodes using the Syledex SDK.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    private SyledexState state;
    private Runnable pendingAction;
    private boolean cameraReadyFlag;
    private boolean isPaused;

    private int frameCount2 = 0;
    private final PowerSaver cacheHolder = new PowerSaver();
    private Handler mainHandler;
    private float baseZoom = 0;

    /**
     * Texts toggled by taps in InteractiveEnabled mode.
     */
    private final Set<String> emittedBarcodes = new HashSet<>();
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapPool = new ArrayList<>();
    /**
     * Volatile, so a new array written on one thread is seen by readers on another.
     */
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];
    private final Set<String> cachedTexts = new HashSet<>();

    private float currentZoom = 1;

    private final Set<String> selectedTexts = new HashSet<>();
    private int viewOffsetX = 0;
    private int viewHeight = 0;
    /**
     * Copy-on-write lists iterate over a snapshot, so adding during another loop over the list
     * does not throw ConcurrentModificationException.
     */
    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> removedResults = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();
    private Syledex.Result[] currentResults = new Syledex.Result[0];
    private boolean zoomedIn = false;
    private Drawable flashOnDrawable = null;
    private Drawable flashOffDrawable2 = null;
    private Integer closeColor = null;

    Syledex.BKImage lastImage2;
    private Syledex.BKImage lastImage;
    Syledex.BKImage previousImage;
    private Boolean isFlashActive = false;

    private SoftReference<SyledexResultCallback> resultCallbackRef;

    public SyledexConfig config;
    private BKDOverlayManager overlayManager;
    private ViewGroup layoutContainer;
    private CameraParamsProvider previewContainer;
    private Vibrator vibrator;
    private ArrayList<DateStringPair<Date, String>> decodeTimeline;
    private BKImageDecodeListener asyncDecodeListener;
    private ImageDecodeListener arDecodeListener;
    private ScaleGestureDetector scaleGestureDetector;
    private BKDResultListener resultListener;
    private BKDCameraManager cameraManager;
    private Syledex.BKImage lastDecodedImage2 = null;
    private ImageButton flashButton;
    private Runnable delayedRunnable;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private long endTime = 0;
    private GestureDetector gestureDetector;
    private final List<Syledex.Result> overlayResults = new CopyOnWriteArrayList<>();
    private boolean forceLegacyCamera;

    /**
     * Shows the flash on or off icon, using custom drawables when set and tinted defaults
     * otherwise. A null closeColor tints the defaults white.
     */
    private void updateFlashIcon(boolean flashOn, Integer closeColor) {
        Drawable iconDrawable = flashOn
                ? (flashOnDrawable != null
                ? flashOnDrawable
                : ContextCompat.getDrawable(this.getContext(), R.drawable.outline_flash_on_24))
                : (flashOffDrawable2 != null
                ? flashOffDrawable2
                : ContextCompat.getDrawable(this.getContext(), R.drawable.outline_flash_off_24));

        // Only the built-in fallback icons are tinted; custom drawables set on the view are shown
        // untinted. mutate() keeps the tint from spreading to other drawables loaded from the same
        // resource, which share state until mutated.
        boolean shouldTint = (iconDrawable != flashOnDrawable && iconDrawable != flashOffDrawable2);

        if (iconDrawable != null) {
            if (shouldTint) {
                int color = (closeColor != null) ? closeColor : Color.WHITE;
                iconDrawable = iconDrawable.mutate();
                iconDrawable.setTint(color);
            }
            flashButton.setImageDrawable(iconDrawable);
        }
    }

    private void updateOverlayResults(Syledex.Result[] results, Syledex.BKImage image) {
        // With no results or no image, nothing is reset and the overlay is not redrawn, so the
        // previous frame's state stays on screen.
        if (results == null || results.length == 0 || image == null) return;
        final long now = System.currentTimeMillis();

        // Visibility and movement flags are reset on every call. Entries not matched by a result
        // below stay invisible for this frame but remain cached.
        for (BarcodeCacheEntry e : cacheEntries) {
            if (e == null) continue;
            e.isVisible = false;
            e.positionsChanged = false;
        }

        for (Syledex.Result result : results) {
            if (result == null || result.textualData == null || result.location == null || result.location.points == null) {
                continue;
            }

            // With displayOnlyMatchedResults, unmatched codes get no cache entry and are not
            // marked visible.
            if (config.arConfig.displayOnlyMatchedResults && !result.isMatched) continue;

            boolean found = false;
            for (BarcodeCacheEntry entry : cacheEntries) {
                if (entry != null && entry.textualData != null && entry.textualData.equals(result.textualData)) {
                    entry.isVisible = true;

                    // Movement is judged only by the first two corner points, and only when both
                    // locations have at least two. Otherwise an existing entry keeps
                    // positionsChanged false.
                    if (entry.currentLocation != null
                            && entry.currentLocation.points != null
                            && entry.currentLocation.points.length > 1
                            && result.location.points.length > 1) {

                        boolean changed =
                                !entry.currentLocation.points[0].equals(result.location.points[0])
                                        || !entry.currentLocation.points[1].equals(result.location.points[1]);

                        if (changed) {
                            entry.positionsChanged = true;
                        }
                    }

                    entry.lastDetectedTime = now;
                    entry.currentLocation = result.location;
                    entry.targetLocation = result.location;

                    // Selection follows isMatched on every frame, so a tap-made selection does not
                    // survive here.
                    entry.isSelected = result.isMatched;
                    found = true;
                    break;
                }
            }

            // A code seen for the first time is flagged for animation and treated as moved, so the
            // overlay draws it at once.
            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData = result.textualData;
                newEntry.currentLocation = result.location;
                newEntry.targetLocation = result.location;
                newEntry.lastDetectedTime = now;
                newEntry.isSelected = result.isMatched;
                newEntry.barcodeType = result.barcodeTypeName;
                newEntry.isVisible = true;
                newEntry.shouldAnimate = true;
                newEntry.positionsChanged = true;
                cacheEntries.add(newEntry);
            }
        }

        overlayManager.drawResultsLocationsAR(image.width, image.height, viewOffsetX, viewHeight, cacheEntries, results,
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

    private void initView(Context context, AttributeSet attrs) {
        mainHandler = new Handler(Looper.getMainLooper());
        state = SyledexState.CAMERA_NOT_READY;
        // forceLegacyCamera is read here, before the attributes are applied, so attribute values
        // cannot change which camera manager is built.
        cameraManager = BKDCameraUtils.createBKDCameraManager(context, forceLegacyCamera, this, this);

        cameraReadyFlag = false;
        isPaused = false;
        setAttributeValuesOrDefault(attrs);

        previewContainer = new CameraParamsProvider(context);
        previewContainer.setVisibility(View.INVISIBLE);
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector gets every event before the AR mode check, so pinch zoom
                // keeps working in modes that ignore taps.
                scaleGestureDetector.onTouchEvent(event);

                SyledexARMode mode = config.arConfig.arMode;

                if (mode == SyledexARMode.OFF ||
                        mode == SyledexARMode.NonInteractive ||
                        mode == SyledexARMode.MatchFilter) {
                    // Ignore gestures in these modes
                    return true;
                }

                // Taps reach the gesture detector only while decoding is active. Returning true in
                // every case keeps this listener receiving the rest of the touch sequence.
                if (state == SyledexState.DECODING_ACTIVE) {
                    gestureDetector.onTouchEvent(event);
                }

                return true;
            }
        });

        previewContainer.getSurfaceView().getHolder().addCallback(this);
        addView(previewContainer);

        if (context instanceof Activity) {
            layoutContainer = ((Activity) context).findViewById(android.R.id.content);
        }

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (config == null) {
                    return true;
                }

                if (!config.isPinchToZoomEnabled()) {
                    return true;
                }

                if (!isActiveState()) {
                    return true;
                }

                // Pinch zoom is multiplicative. For example, zoom 2.0 with a scale factor of 1.1
                // gives 2.2. A result below 1 or above the camera maximum is dropped, not clamped,
                // so that pinch step changes nothing.
                float newZoom = cameraManager.getCurrentZoomState() * detector.getScaleFactor();
                cameraManager.getCameraParams();

                if (newZoom >= 1f && newZoom <= cameraManager.getMaxCameraZoom()) {
                    if (newZoom != cameraManager.getCurrentZoomState()) {
                        cameraManager.setCameraZoom(newZoom);
                        currentZoom = newZoom;

                        // Anything under 1.03 counts as not zoomed, whatever baseZoom is. Above
                        // it, the icon state depends on whether the new zoom exceeds baseZoom.
                        if (currentZoom >= 1.03) {
                            if (currentZoom > baseZoom) {
                                zoomedIn = true;
                                updateZoomIcon(false, closeColor);
                            } else {
                                zoomedIn = false;
                                updateZoomIcon(true, closeColor);
                            }
                        } else {
                            zoomedIn = false;
                            updateZoomIcon(true, closeColor);
                        }
                    }
                }

                return true;
            }
        });

        overlayManager = new BKDOverlayManager(previewContainer);
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        decodeTimeline = new ArrayList<DateStringPair<Date, String>>();
        // The listeners hold the view only through SoftReference, so they do not keep it strongly
        // reachable.
        asyncDecodeListener = new BKImageDecodeListener(new SoftReference<>(this));
        arDecodeListener = new ImageDecodeListener(new SoftReference<>(this));
        resultListener = new BKDResultListener(new SoftReference<>(this));
    }

    /**
     * Hit-tests the tap against entries drawn in the last AR frame. Only the first entry
     * containing the point is handled.
     */
    private void handleTouchSelection(float x, float y) {
        if (arVisibleEntries == null || cacheEntries == null) {
            return;
        }

        for (BarcodeCacheEntry entry : arVisibleEntries) {
            if (entry.currentLocation == null) continue;
            // Hit-testing uses previousImage's dimensions together with the stored view offset and
            // height.
            if (!isPointInLocation(x, y, entry.currentLocation,
                    previousImage.width, previousImage.height,
                    viewOffsetX, viewHeight)) continue;

            final String tappedKey = entry.textualData;

            if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                // Each tap toggles the code in emittedBarcodes.
                if (emittedBarcodes.contains(tappedKey)) {
                    emittedBarcodes.remove(tappedKey);
                } else {
                    emittedBarcodes.add(tappedKey);
                }

                Syledex.Result result = null;
                for (Syledex.Result r : currentResults) {
                    if (r.textualData.equals(tappedKey)) {
                        result = r;
                        break;
                    }
                }
                // If the tapped code is not in the current frame, a result carrying only its text
                // is created so it can still be added or removed.
                if (result == null) {
                    result = new Syledex.Result();
                    result.textualData = tappedKey;
                }

                // Deselecting undoes everything selection set up: the text sets, the pending list,
                // the thumbnail in both the cache and the pool, and its arResults entry. The
                // result is also recorded in removedResults.
                if (selectedTexts.contains(tappedKey)) {
                    selectedTexts.remove(tappedKey);
                    cachedTexts.remove(tappedKey);
                    removedResults.add(result);
                    removeResultFromList(tappedKey);

                    if (config.arConfig.emitResultsAtSessionEndOnly) {
                        Bitmap bitmap = bitmapCache.remove(entry.textualData);
                        if (bitmap != null) {
                            bitmapPool.remove(bitmap);
                        }
                    }

                    // Only one arResults entry is removed, matching the single add made on
                    // selection.
                    Iterator<Syledex.Result> it = arResults.iterator();
                    while (it.hasNext()) {
                        if (it.next().textualData.equals(tappedKey)) {
                            it.remove();
                            break;
                        }
                    }

                } else {
                    selectedTexts.add(tappedKey);
                    playBeepOnSuccess();
                    arResults.add(result);
                    pendingResults.add(result);

                    if (config.arConfig.emitResultsAtSessionEndOnly) {
                        // A thumbnail is built at most once per text and only when results are
                        // emitted at session end.
                        if (!bitmapCache.containsKey(entry.textualData)) {
                            try {
                                Syledex.BKImage image = lastImage;

                                if (image != null && image.pixels != null && image.pixels.length > 1) {
                                    Bitmap fullFrame = BarcodeBitmaps.createThumbnail(image);

                                    if (fullFrame != null && fullFrame.getWidth() > 0 && fullFrame.getHeight() > 0) {
                                        Syledex.BKLocation cropLoc = null;
                                        // For each result, the "picture" extra location is
                                        // preferred, then "main", then the plain location.
                                        for (Syledex.Result res : currentResults) {
                                            if (res.getLocationFromExtras("picture") != null) {
                                                cropLoc = res.getLocationFromExtras("picture");
                                            } else if (res.getLocationFromExtras("main") != null) {
                                                cropLoc = res.getLocationFromExtras("main");
                                            } else {
                                                cropLoc = res.location;
                                            }
                                        }

                                        if (cropLoc != null && cropLoc.points != null) {
                                            Bitmap croppedBitmap = BarcodeBitmaps.cropBlurredRegion(fullFrame, cropLoc.points, 10f, 0f,
                                                    getDisplayRotationDegrees(), getContext());
                                            if (croppedBitmap != null) {
                                                this.bitmapCache.put(entry.textualData, croppedBitmap);
                                                this.bitmapPool.add(croppedBitmap);
                                                this.cachedTexts.add(entry.textualData);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Gesture", "Failed to build thumbnail for: " + entry.textualData, e);
                            }
                        }
                    }
                }

                // All pending results are processed, not just the tapped one.
                processResults(pendingResults, lastImage);
                return;
            }

            if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {
                // In this mode the cached entry's highlight is toggled directly, and selectedTexts
                // is toggled alongside it.
                for (BarcodeCacheEntry cacheEntry : cacheEntries) {
                    if (cacheEntry != null
                            && cacheEntry.textualData != null
                            && cacheEntry.textualData.equals(entry.textualData)) {
                        cacheEntry.isSelected = !cacheEntry.isSelected;
                        break;
                    }
                }
                if (!selectedTexts.contains(entry.textualData)) {
                    selectedTexts.add(entry.textualData);
                    playBeepOnSuccess();

                    if (config.arConfig.emitResultsAtSessionEndOnly) {
                        if (!bitmapCache.containsKey(entry.textualData)) {
                            try {
                                Syledex.BKImage image = lastImage;

                                if (image != null && image.pixels != null && image.pixels.length > 1) {
                                    Bitmap fullFrame = BarcodeBitmaps.createThumbnail(image);

                                    if (fullFrame != null && fullFrame.getWidth() > 0 && fullFrame.getHeight() > 0) {
                                        Syledex.BKLocation cropLoc = null;
                                        for (Syledex.Result r : currentResults) {
                                            if (r.getLocationFromExtras("picture") != null) {
                                                cropLoc = r.getLocationFromExtras("picture");
                                            } else if (r.getLocationFromExtras("main") != null) {
                                                cropLoc = r.getLocationFromExtras("main");
                                            } else {
                                                cropLoc = r.location;
                                            }
                                        }

                                        if (cropLoc != null && cropLoc.points != null) {
                                            Bitmap croppedBitmap = BarcodeBitmaps.cropBlurredRegion(fullFrame, cropLoc.points, 10f,
                                                    0f, getDisplayRotationDegrees(), getContext());
                                            if (croppedBitmap != null) {
                                                this.bitmapCache.put(entry.textualData, croppedBitmap);
                                                this.bitmapPool.add(croppedBitmap);
                                                this.cachedTexts.add(entry.textualData);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Gesture", "Failed to build thumbnail for: " + entry.textualData, e);
                            }
                        }
                    }
                } else {
                    selectedTexts.remove(entry.textualData);
                    cachedTexts.remove(tappedKey);

                    if (config.arConfig.emitResultsAtSessionEndOnly) {
                        Bitmap bitmap = bitmapCache.remove(entry.textualData);
                        if (bitmap != null) {
                            bitmapPool.remove(bitmap);
                        }
                    }
                }

                // arResults is rebuilt on every tap from overlayResults, keeping only selected
                // codes. Their locations are refreshed from the current frame when present.
                arResults.clear();
                for (Syledex.Result r : overlayResults) {
                    if (selectedTexts.contains(r.textualData)) {
                        for (Syledex.Result cur : currentResults) {
                            if (cur.textualData.equals(r.textualData)) {
                                // This writes into the shared result object in overlayResults
                                // rather than into a copy.
                                r.location = cur.location;
                                break;
                            }
                        }
                        arResults.add(r);
                    }
                }

                handleResults(arResults, lastImage);
                break;
            }
        }
    }

    /**
     * Without a config, scanning stops and the results are delivered with no locations.
     */
    private void handleScanResults(Syledex.Result[] results, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            dispatchResultCallback(results, null, image);
            return;
        }

        for (Syledex.Result result : results) {
            if (result == null || result.textualData == null) continue;

            boolean found = false;

            // Known codes only get their time and location refreshed here. Selection is set from
            // selectedTexts in the loop below.
            for (BarcodeCacheEntry entry : cacheEntries) {
                if (entry != null && entry.textualData != null && entry.textualData.equals(result.textualData)) {
                    entry.lastDetectedTime = System.currentTimeMillis();
                    entry.targetLocation = entry.currentLocation = result.location;
                    found = true;
                    break;
                }
            }

            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData = result.textualData;
                newEntry.currentLocation = result.location;
                newEntry.barcodeType = result.barcodeTypeName;
                newEntry.targetLocation = result.location;
                newEntry.lastDetectedTime = System.currentTimeMillis();
                newEntry.isSelected = false;
                newEntry.isVisible = true;
                cacheEntries.add(newEntry);
            }
        }

        for (BarcodeCacheEntry e : cacheEntries) {
            if (e == null || e.textualData == null) continue;

            if (selectedTexts.contains(e.textualData)) {
                e.isSelected = true;
            } else {
                e.isSelected = false;
            }
        }

        BKDAnimationListener animationListener = null;

        Syledex.BKLocation[] allOpLoc = null;

        // Locations are extracted only when they are drawn in the preview or passed into an image
        // result.
        if (config.isLocationInPreviewEnabled() ||
                (resultCallbackRef.get() != null &&
                        config.isImageResultEnabled() &&
                        config.isLocationInImageResultEnabled())) {

            allOpLoc = BarcodeBitmaps.extractLocations(results);
        }

        List<Syledex.BKLocation> locations = new ArrayList<>();

        if (allOpLoc != null) {
            locations.addAll(Arrays.asList(allOpLoc));
        }

        // Extra locations are appended per kind in this order, each kind across all results, after
        // the extracted ones. The first result's own location is added last.
        String[] sources = new String[]{"signature", "picture", "document", "main"};
        for (String name : sources) {
            for (Syledex.Result r : results) {
                Syledex.BKLocation loc = r.getLocationFromExtras(name);
                if (loc != null) locations.add(loc);
            }
        }

        if (results[0].location != null) {
            locations.add(results[0].location);
        }

        final Syledex.BKLocation[] allLocations = locations.toArray(new Syledex.BKLocation[0]);
        final Syledex.BKLocation[] closeLocations = allLocations;

        // When the session closes on a result, scanning is paused and the callback is sent as the
        // overlay animation starts, so results arrive once the location is being drawn.
        if (config.isCloseSessionOnResultEnabled()) {
            animationListener = new BKDAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    pauseScanning();
                    dispatchResultCallback(results, closeLocations, image);
                }
            };
        }

        if (config.isLocationInPreviewEnabled() && allOpLoc != null && allOpLoc.length > 0 && image != null) {
            int viewWidth = previewContainer.getSurfaceView().getMeasuredWidth();
            int viewHeight = previewContainer.getSurfaceView().getMeasuredHeight();

            if (config.getShowDuplicatesLocations()) {
                overlayManager.drawResultsLocations(image.width, image.height, viewWidth, viewHeight, allLocations,
                        config.getLocationLineColor(), config.getLocationLineWidth(), animationListener);
            }

            // When the session stays open, results are processed right away, without waiting for
            // the overlay.
            if (!config.isCloseSessionOnResultEnabled()) {
                processScanResults(results, allLocations, image, allLocations, animationListener);
            }
        } else {
            // Without preview location drawing, the close-on-result path pauses and dispatches
            // immediately.
            if (config.isCloseSessionOnResultEnabled()) {
                pauseScanning();
                dispatchResultCallback(results, allLocations, image);
            } else {
                processScanResults(results, allLocations, image, allLocations, animationListener);
            }
        }
    }

    /**
     * Resumes scanning or the camera after a pause, once the camera is ready.
     */
    private void restoreScanning() {
        notifyCallbacks();

        if (isCameraReady()) {
            // A paused session with a config resumes scanning. Otherwise the camera is started
            // only if cameraReadyFlag was set.
            if (isPaused && config != null) {
                startScanning(resultCallbackRef.get());
            } else if (cameraReadyFlag) {
                startCamera();
            }
        }

        // Both flags are cleared even when the camera was not ready, so the request is not kept
        // for a later call.
        isPaused = false;
        cameraReadyFlag = false;
    }

}
