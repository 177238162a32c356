package com.syledex;
import android.Manifest;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    //region Fields

    // Tag used for log output
    private static final String logTag;

    // Camera manager
    private BKDCameraManager cameraManager;


    // Camera preview container and UI layout references
    private ViewGroup layoutContainer;
    private CameraParamsProvider previewContainer;

    // ROI and UI overlay manager
    private BKDOverlayManager overlayManager;

    // Syledex configuration: decoder + AR/overlay settings
    public SyledexConfig config;

    // Tone feedback helper
    private BKDToneGenerator toneGenerator;

    // UI buttons: close, zoom, flash
    private ImageButton closeButton;
    private ImageButton zoomButton;
    private ImageButton flashButton;

    // Runnable for periodic AR overlay refresh
    private Runnable delayedRunnable;

    // Handler running the AR overlay refresh loop
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    // Listener for live decoding over camera preview frames
    private ImageDecodeListener arDecodeListener;

    // Metrics for decode time, FPS, etc. (optional)
    private BarcodeScannerStats scannerStats;

    // Image belonging to the results drawn by the overlay loop
    private Syledex.BKImage lastImage2;

    // Current Syledex AR/preview state
    private SyledexState state;

    // Listeners for results, preview frames, performance and camera events
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<SyledexPreviewFramesCallback> previewFrameCallbackRef;
    private SoftReference<SyledexPerformanceCallback> performanceCallback;
    private SoftReference<CameraCallback> cameraCallbackRef;

    // Scanning was requested while the camera was not ready yet
    private boolean isPaused;

    // Timeline of decoded results for frame matching
    private ArrayList<DateStringPair<Date, String>> decodeTimeline;

    Syledex.BKImage previousImage;
    Syledex.BKImage currentImage;
    private Syledex.BKImage lastImage;
    private int frameCount2 = 0;

    Bitmap annotatedBitmap = null;

    //endregion


    //region Cache  attributes
    private final PowerSaver cacheHolder = new PowerSaver();


    private float baseZoom = 0f;

    private boolean frontCamera = false;

    private boolean resultsEmitted = false;



    /**
     * Set to false when selections reach resultLimit; both startScanning and stopScanning set it
     * back to true.
     */
    private boolean canAcceptMoreResults = true;
    private final Set<String> emittedBarcodes =
            new HashSet<>();

    private boolean frozen = false;

    // Thumbnails of selected barcodes, keyed by their text
    private final java.util.Map<String, Bitmap> bitmapCache =
            new java.util.LinkedHashMap<>();

    /**
     * Selection only happens in InteractiveDisabled mode; in every other mode this method changes
     * nothing. Results are matched to cache entries by text, and with duplicate texts the last
     * result wins.
     */
    public void selectVisibleBarcodes() {
        // Index the current results by their text
        Map<String, Syledex.Result> resultMap = new HashMap<>();
        for (Syledex.Result r : currentResults) {
            if (r != null && r.textualData != null) {
                resultMap.put(r.textualData, r);
            }
        }

        boolean newSelectionMade = false;

        for (BarcodeCacheEntry entry : cacheEntries) {
            if (entry == null || !entry.isVisible) continue;

            String bcValue = entry.textualData;

            // Already selected: skip
            if (selectedTexts.contains(bcValue)) continue;

            Syledex.Result result = resultMap.get(bcValue);
            if (result == null) {
                Log.w("Gesture", "No Syledex result found for cached entry: " + bcValue);
                continue;
            }

            if (config.arConfig.arMode == SyledexARMode.InteractiveDisabled) {

                selectedTexts.add(bcValue);
                newSelectionMade = true;

                playBeepOnSuccess();
                arResults.add(result);

                /* ---------- Stop scanning if limit reached ---------- */
                if (config.arConfig.resultLimit == selectedTexts.size()) {
                    canAcceptMoreResults = false;
                }

                // Build thumbnail immediately
                if (config.arConfig.emitResultsAtSessionEndOnly) {
                    if (bitmapCache.containsKey(bcValue)) continue;

                    try {
                        Syledex.BKImage img = lastImage;
                        // A missing image, or one with one pixel or fewer, skips the thumbnail for
                        // this entry.
                        if (img == null
                                || img.pixels == null
                                || img.pixels.length <= 1) {
                            continue;
                        }

                        Bitmap fullBitmap =
                                BarcodeBitmaps.createThumbnail(img);

                        if (fullBitmap == null
                                || fullBitmap.getWidth() <= 0
                                || fullBitmap.getHeight() <= 0) {
                            continue;
                        }

                        Syledex.BKLocation loc;
                        // Location preference is the "picture" extra, then the "main" extra, then
                        // the result's own location.
                        if (result.getLocationFromExtras("picture") != null) {
                            loc = result.getLocationFromExtras("picture");
                        } else {
                            if(result.getLocationFromExtras("main")!=null) {
                                loc = result.getLocationFromExtras("main");
                            }
                            else
                            {
                                loc = result.location;
                            }
                        }

                        if (loc == null || loc.points == null) continue;

                        Bitmap cropped =
                                BarcodeBitmaps.cropBlurredRegion(
                                        fullBitmap,
                                        loc.points, 10.0f, 0.0f, getDisplayRotationDegrees(), getContext()
                                );

                        if (cropped != null) {
                            bitmapCache.put(bcValue, cropped);
                            // bitmapPool holds the same bitmaps as bitmapCache; both are cleared
                            // together in stopScanning.
                            bitmapPool.add(cropped);
                            this.cachedTexts.add(bcValue);
                        }

                    } catch (Exception e) {
                        Log.e("Gesture", "Failed to build thumbnail for: " + bcValue, e);
                    }
                }
            }
        }

        // handleResults runs once per call with the whole accumulated arResults list, not once per
        // new selection.
        if (newSelectionMade) {
            handleResults(arResults, lastImage);
        }
    }

    private final List<Bitmap> bitmapPool = new ArrayList<>();

    private final AtomicBoolean emitted = new AtomicBoolean(false);
    private volatile Syledex.Result[] latestSyledexResults = new Syledex.Result[0];
    private final Set<String> cachedTexts = new HashSet<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private float currentZoom = 1f;

    private boolean isFlashEnabled = false;


    private boolean cameraOpen = false;
    private boolean decodeRequested = false;



    //endregion


    //region AR Result Constraints
    private final Set<String> selectedTexts = new HashSet<>();
    /**
     * Copy-on-write lists give iterators a snapshot, so additions made during a loop over them are
     * not seen by that loop.
     */
    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> removedResults = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();
    private Syledex.Result[] currentResults = new Syledex.Result[0];
    //endregion

    //region State flags
    private boolean callbackEnabled = false;
    private boolean cameraReady = false;
    private boolean isAutoZoom = false;
    private boolean isTorchSupported = false;
    private boolean isBusy = false;
    private boolean zoomedIn = false;
    private float previewZoom = 1.0f;
    private boolean flashEnabled = false;
    public final AtomicBoolean isDecoding = new AtomicBoolean(false);
    private Integer closeColor = null;
    private Integer flashButtonState = null;
    private Boolean isFlashActive = Boolean.FALSE;

    // Latest results drawn by the overlay loop
    private Syledex.Result[] cachedResults = null;

    // Overlay loop is running
    private boolean isLocked = false;
    private boolean closeButtonEnabled = false;
    private boolean flashAvailable = false;
    private boolean isRecording = false;
    //endregion

    public void setCamera(SyledexCameraPosition facePosition) {
        cameraManager.setCamera(facePosition);
        isFlashEnabled = true;

        if (facePosition == SyledexCameraPosition.FRONT) {
            frontCamera = true;
        } else {
            frontCamera = false;
        }
        if (cameraOpen) {
            // Position 0 is treated as front and 1 as back. The camera is reopened only when it is
            // open and facing the other way; otherwise the choice applies at the next open.
            if ((facePosition == SyledexCameraPosition.FRONT) && cameraManager.getCurrentCameraPosition() != 0) {
                cameraManager.closeCamera();
                cameraManager.openCamera(previewContainer.getCameraParams());
            } else if ((facePosition == SyledexCameraPosition.BACK) && cameraManager.getCurrentCameraPosition() != 1) {
                cameraManager.closeCamera();
                cameraManager.openCamera(previewContainer.getCameraParams());
            }
        }

    }

    public void setCameraCallback(CameraCallback callback) {
        this.cameraCallbackRef = new SoftReference<CameraCallback>(callback);
    }

    public void setCentricFocusAndExposure(boolean enabled) {
        cameraManager.setAutoFocusCenter(enabled);
    }

    public void setDynamicExposure(int value) {
        cameraManager.setDynamicExposure(value);
    }

    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;

        if (flashButton != null) {
            updateFlashIcon(enabled, flashButtonState);
        }

        // Applied live only while active; otherwise it is stored as the initial value for the next
        // camera open.
        if (isActiveState()) {
            cameraManager.setFlashState(enabled);
        } else {
            cameraManager.setInitialFlash(enabled);
        }

    }

    public void setFlashInitial(boolean enabled) {
        this.cameraManager.setInitialFlash(enabled);
    }

    public void setPerformanceCallback(SyledexPerformanceCallback callback) {
        this.performanceCallback = new SoftReference<SyledexPerformanceCallback>(callback);
    }

    public void setPreviewFramesCallback(SyledexPreviewFramesCallback callback) {
        this.previewFrameCallbackRef = new SoftReference<SyledexPreviewFramesCallback>(callback);
    }

    public void setVideoStabilization(boolean enabled) {
        this.cameraManager.setVideoStabilization(enabled);
    }

    public void setZoomFactor(float zoomFactor) {
        previewZoom = zoomFactor;

        if (zoomButton != null) {
          // The icon shows zoomed-in for any factor above baseZoom.
          if(zoomFactor>baseZoom){
              zoomedIn = true;
              updateZoomIcon(false,closeColor);
          }
          else
          {
              zoomedIn = false;
              updateZoomIcon(true,closeColor);
          }
        }

        // currentZoom follows only zooms applied live. surfaceChanged reuses that value when it
        // reopens the camera.
        if (isActiveState()) {
            currentZoom = zoomFactor;
            cameraManager.setCameraZoom(zoomFactor);
        } else {
            cameraManager.setInitialZoom(zoomFactor);
        }
    }



    public void setZoomFactorInitial(float zoomFactor) {
        cameraManager.setInitialZoom(zoomFactor);
    }

    // Camera start was requested before it could be performed
    private boolean cameraReadyFlag;
    public void startCamera() {
        // Does nothing when already active. Each path that defers the start sets cameraReadyFlag.
        if (!isActiveState()) {
            if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                cameraReadyFlag = true;
                requestCameraPermissionAndOpen();
                return;
            }
            if (isCameraReady()) {
                cameraReady = true;
                cameraOpen = true;
                updateRoiOverlay(true);
                frozen = false;
                if (config != null) {
                    // A resolution change restarts the camera, so the preview is not started here
                    // and state is left unchanged.
                    if (cameraManager.getCameraResolution() != config.getSyledexResolution()) {
                        cameraReadyFlag = true;
                        cameraManager.setCameraResolution(config.getSyledexResolution(), true);
                        return;
                    }
                }
                state = SyledexState.PREVIEW_ACTIVE;
                cameraManager.startCameraPreview();
            } else {
                cameraReadyFlag = true;
                if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    return;
                }

                // The camera is opened 300 ms later instead of immediately.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> openCamera(),
                        300
                );

            }
        }
    }

    public void startOverlayLoop() {
        // Guards against posting a second runnable; stopOverlayLoop clears the flag so the loop
        // can be restarted.
        if (isLocked) return;
        isLocked = true;
        final int targetFps = config.arConfig.overlayRefresh == SyledexAROverlayRefresh.SMOOTH ? 60 : 30;
        // Integer division: SMOOTH gives 1000/60 = 16 ms, any other refresh gives 1000/30 = 33 ms.
        final long frameDelayMs = 1000 / targetFps;

        delayedRunnable = new Runnable() {
            private long lastStart = 0;

            @Override
            public void run() {
                // With no results the loop keeps polling at the full frame delay instead of
                // stopping; only stopOverlayLoop or surfaceDestroyed ends it.
                if (cachedResults == null
                        || cachedResults.length == 0) {
                    delayHandler.postDelayed(this, frameDelayMs);
                    return;
                }

                long now = System.currentTimeMillis();

                overlayManager.updateLocations(cachedResults);


                switch (config.arConfig.getARMode()) {
                    case InteractiveEnabled:

                        filterNewResults(cachedResults);
                        accumulateResults(cachedResults, lastImage2);
                        // A resultLimit of 1 or more draws through drawArResults; 0 or below falls
                        // back to drawArOverlay.
                        if (config.arConfig.resultLimit >= 1) {
                            drawArResults(cachedResults, lastImage2);
                        } else {
                            drawArOverlay(cachedResults, lastImage2);
                        }
                        break;
                    case InteractiveDisabled:
                        drawArLocations(cachedResults, lastImage2);
                        break;
                    case NonInteractive:
                        filterNewResults(cachedResults);
                        accumulateResults(cachedResults, lastImage2);
                        if (config.arConfig.resultLimit >= 1) {
                            drawArResults(cachedResults, lastImage2);
                        } else {
                            drawArOverlay(cachedResults, lastImage2);
                        }
                        break;
                    case MatchFilter: {

                        List<Syledex.Result> matched = new ArrayList<>();

                        // The matched-only filter affects just what is filtered and accumulated;
                        // updateOverlayResults below still receives every cached result.
                        if(config.arConfig.returnOnlyMatchedResults) {
                            for (Syledex.Result r : cachedResults) {
                                if (r != null && r.isMatched) {
                                    matched.add(r);
                                }
                            }
                            Syledex.Result[] cachedResultNewMatched = matched.toArray(new Syledex.Result[0]);

                            filterNewResults(cachedResultNewMatched);
                            accumulateResults(cachedResultNewMatched, lastImage2);
                        }
                        else
                        {
                            filterNewResults(cachedResults);
                            accumulateResults(cachedResults, lastImage2);
                        }
                        updateOverlayResults(cachedResults,lastImage2);
                        break;
                    }
                    default:
                        break;
                }

                // Schedule the next frame relative to the previous frame's start
                long nextDelay = Math.max(
                        1,
                        lastStart + frameDelayMs - System.currentTimeMillis() - 2
                );

                // Schedules against the previous run's start minus 2 ms, never below 1 ms. With
                // SMOOTH (16 ms), a previous start at t=1000 and now t=1005 gives 1000+16-1005-2 =
                // 9 ms. On the first drawn frame lastStart is still 0, so the delay clamps to 1
                // ms.
                delayHandler.postDelayed(this, nextDelay);
                // lastStart moves only on frames that drew; the empty-results path above leaves it
                // unchanged.
                lastStart = now;
            }
        };

        delayHandler.post(delayedRunnable);
    }

    public void startScanning(SyledexResultCallback resultCallback) throws NullPointerException {

    setPowerSavingLevel(config.getPowerSavingMode());
    clearAllResultsForPowerSavingMode();
        isDecoding.set(false);
        if (closeButtonEnabled) {
            post(() -> closeButton.setVisibility(View.VISIBLE));
        }
        if(flashAvailable) {

         setFlashEnabled(flashEnabled);
            updateFlashIcon(flashEnabled,flashButtonState);
            if (frontCamera) {
                post(() -> flashButton.setVisibility(View.INVISIBLE));

            } else {
                post(() -> flashButton.setVisibility(View.VISIBLE));
            }
        }
        if(isRecording) {
            post(() -> zoomButton.setVisibility(View.VISIBLE));
            setZoomFactorInitial(previewZoom);
            setZoomFactor(previewZoom);
        }
        isBusy = false;
        canAcceptMoreResults = true;
        // Re-arms the single session-end emit for this session.
        emitted.set(false);

        if (config == null) {
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }

        if (config.arConfig != null) {
            config.arConfig.cacheResetter = this::resetArCache;
        }

        updateAROverlay();
        frozen=false;
        // Force settings for continuous AR sessions
        if (!config.isCloseSessionOnResultEnabled() &&
                config.arConfig.arMode != SyledexARMode.OFF) {

            config.setVibrateOnSuccessEnabled(false);
            config.getDecoderConfig().maximumResultsCount = 200;

            SyledexConfig.SetMulticodeCachingEnabled(false);
            SyledexConfig.SetMulticodeCachingDuration(0);

            config.getDecoderConfig().IDDocument.enabled = false;
            config.getDecoderConfig().Dotcode.enabled = false;

            config.getDecoderConfig().returnOnlyMatchedResults = false;
        }
        // While already decoding, a repeat call keeps the existing callback and only refreshes the
        // settings above.
        if (this.state != SyledexState.DECODING_ACTIVE) {
            resultCallbackRef = new SoftReference<SyledexResultCallback>(resultCallback);
            decodeRequested = true;
            // Branch order matters: permission first, then camera readiness, then resolution. Each
            // deferred branch sets isPaused and leaves decoding off.
            if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                isPaused = true;
                requestCameraPermissionAndOpen();
            }
            else
            if (!isCameraReady() && this.state != SyledexState.PREVIEW_ACTIVE) {
                isPaused = true;
                if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () ->openCamera(),
                            300
                    );
                }
            }
            else
            if (isCameraReady() && cameraManager.getCameraResolution() != config.getSyledexResolution()) {
                isPaused = true;
                cameraManager.setCameraResolution(config.getSyledexResolution(), true);
            } else {
                cameraReady = true;
                startCamera();
                // When isTorchSupported is set, this call only starts the preview and clears the
                // flag, so decoding begins on the next call.
                if (isTorchSupported) {
                    state = SyledexState.PREVIEW_ACTIVE;
                    isTorchSupported = false;
                } else {
                    arDecodeListener.resume();
                    callbackEnabled = true;
                    state = SyledexState.DECODING_ACTIVE;
                }
                // The plain location overlay is used when AR is off or the session closes on the
                // first result. Otherwise the caching overlay is used.
                if (config.isLocationInPreviewEnabled()) {
                    if (config.arConfig.arMode == SyledexARMode.OFF ||
                            config.isCloseSessionOnResultEnabled()) {
                        overlayManager.addLocationOverlay();
                    } else {
                        overlayManager.addLocationCacheOverlay();
                    }
                }
                isFlashActive = false;
            }
        }
        // Stats are rebuilt on every start, and the previous instance is released first.
        if (performanceCallback != null) {
            releaseScannerStats();
            scannerStats = new BarcodeScannerStats(performanceCallback);
        }
    }

    public void stopOverlayLoop() {
        if (delayedRunnable != null) delayHandler.removeCallbacks(delayedRunnable);
        isLocked = false;
    }

    public void stopScanning() {

        canAcceptMoreResults = true;
        flashEnabled = false;
        previewZoom = 1.0f;
        clearAllResultsForPowerSavingMode();
        if (closeButton != null) closeButton.setVisibility(View.INVISIBLE);
        if (flashButton != null) {
            flashButton.setVisibility(View.INVISIBLE);
            updateFlashIcon(false,flashButtonState);
        }
        if (zoomButton != null) {
            zoomButton.setVisibility(View.INVISIBLE);
            updateZoomIcon(false,closeColor);
        }


        resultsEmitted = false;
        // Pause decoding first (resume later)
        try { if (arDecodeListener != null) arDecodeListener.pause(); } catch (Throwable ignored) {}

        // Stop AR overlay loop
        try { stopOverlayLoop(); } catch (Throwable ignored) {}

        // Clear AR / overlay runtime data only
        overlayManager.reset();


        try {

            // compareAndSet makes the session-end emit happen at most once per session;
            // startScanning resets emitted to false.
            if (config != null &&
                    config.arConfig != null &&
                    config.arConfig.emitResultsAtSessionEndOnly &&
                    emitted.compareAndSet(false, true)) {

                SyledexARMode mode = config.arConfig.arMode;
                // Results are copied before dispatch because the same lists are cleared further
                // down in this method. This block must therefore stay ahead of those clears.
                Syledex.BKImage imageSnapshot = lastImage;

                // InteractiveDisabled emits the user's selections (arResults); the other AR modes
                // emit pendingResults through dispatchResults2. An empty list emits nothing.
                if (mode == SyledexARMode.InteractiveDisabled) {
                    List<Syledex.Result> safeCopy =
                            (arResults != null)
                                    ? new ArrayList<>(arResults)
                                    : Collections.emptyList();
                    if (!safeCopy.isEmpty()) {
                        dispatchResults(safeCopy, imageSnapshot);
                    }

                } else if (mode == SyledexARMode.InteractiveEnabled ||
                        mode == SyledexARMode.NonInteractive ||
                        mode == SyledexARMode.MatchFilter) {

                    List<Syledex.Result> safeCopy =
                            (pendingResults != null)
                                    ? new ArrayList<>(pendingResults)
                                    : Collections.emptyList();
                    if (!safeCopy.isEmpty()) {
                        dispatchResults2(safeCopy, imageSnapshot);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("SyledexView", "stopScanning: session-end emit failed", t);
        }

        bitmapPool.clear();
        bitmapCache.clear();
        emittedBarcodes.clear();
        frozen = false;

        // Clear result-related caches
        try { cachedTexts.clear(); } catch (Throwable ignored) {}

        // Remove overlay views
        try { removeOverlayView(); } catch (Throwable ignored) {}

        // Clear cache entries & AR state
        try { cacheEntries.clear(); } catch (Throwable ignored) {}
        try { arVisibleEntries.clear(); } catch (Throwable ignored) {}
        try { selectedTexts.clear(); } catch (Throwable ignored) {}
        try { arResults.clear(); } catch (Throwable ignored) {}
        try { pendingResults.clear(); } catch (Throwable ignored) {}
        try { removedResults.clear(); } catch (Throwable ignored) {}

        // A new list is created rather than clearing the old one, so any holder of the previous
        // timeline keeps its contents.
        decodeTimeline = new ArrayList<>();
        isBusy = false;
        // Release perf stats
        try { releaseScannerStats(); } catch (Throwable ignored) {}

        callbackEnabled = false;

        // Hide camera preview & close camera
        if(isActiveState()||cameraOpen) {
            state = SyledexState.PREVIEW_ACTIVE;
            cameraReady = false;
            try {overlayManager.removeLocationOverlay(); } catch (Throwable ignored) {}

            try {overlayManager.removeROIOverlay(); } catch (Throwable ignored) {}
            try { stopCameraAndHidePreview(); } catch (Throwable ignored) {}

            try { cameraManager.closeCamera(); } catch (Throwable ignored) {}
cameraOpen = false;
        }
        // Reset camera states
        try { cameraManager.setInitialZoom(1.0f); } catch (Throwable ignored) {}
    }

//region Overrides

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
SyledexLog.d(SyledexView.logTag, "surfaceChanged: " + surfaceHolder + " " + String.valueOf(width) + " x " + String.valueOf(height));
        isFlashEnabled = true;
        // isAutoZoom is set by surfaceDestroyed, so this reopen runs once after the surface comes
        // back and only if the camera was ready. The last live zoom is reapplied, and decoding
        // resumes 200 ms after the reopen.
        if (isAutoZoom && cameraReady) {
            this.cameraManager.getCameraParams();
            float f = this.currentZoom;
            // A zoom of 1.0 is left as it is.
            if (f != 1.0f) {
                this.cameraManager.setInitialZoom(f);
            }
            this.cameraManager.openCamera(this.previewContainer.getCameraParams());
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SyledexView.this.arDecodeListener.resume();
                }
            }, 200L);
            this.isAutoZoom = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SyledexLog.i(SyledexView.logTag, "surfaceCreated: " + surfaceHolder);
        this.toneGenerator = new BKDToneGenerator(getContext());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SyledexLog.i(SyledexView.logTag, "surfaceDestroyed: " + surfaceHolder);
        // The overlay loop and decoder are stopped before the camera closes so neither runs
        // against a closed camera.
        stopOverlayLoop();
        if (layoutContainer != null) {
            layoutContainer.removeOnLayoutChangeListener(layoutChangeListener);
        }
        this.arDecodeListener.pause();
        this.cameraManager.closeCamera();
        this.isAutoZoom = true;
        // surfaceCreated builds a fresh tone generator, so a released one is never reused.
        this.toneGenerator.release();
    }
}
