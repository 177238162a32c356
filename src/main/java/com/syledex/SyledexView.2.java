package com.syledex;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera preview view that receives frames, chooses a decoder listener per frame, keeps AR and
 * result state, and hosts the zoom button. It acts as its own surface and camera callback.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    /**
     * One decode in the power-saving window: when it was recorded and how many milliseconds it
     * took.
     */
    public static class DecodeEntry {
        public final long timestampMs;
        public final long decodeTimeMs;
        public DecodeEntry(long ts, long time) {
            this.timestampMs = ts;
            this.decodeTimeMs = time;
        }
    }
    private static final String logTag;
    private static final int HANDLER_DELAY_MS = 150;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Configures and initializes the single internal zoom button.
     * @param size Button size in dp (width & height)
     * @param tintColor Icon tint color
     * @param backgroundColor Button background color
     * @param cornerRadiusDp Corner radius in dp
     * @param paddingDp Padding inside button in dp
     * @param btnimg 2 img -in out
     */
    public void configureZoomButton(boolean isRecording,
                                    float[] position,
                                    float size,
                                    Integer tintColor,
                                    Integer backgroundColor,
                                    float cornerRadiusDp,
                                    float paddingDp, boolean btnimg,
                                    Bitmap ZoomOutBitmap,
                                    Bitmap ZoomInBitmap, float maxZoom, float baseZoom) {
        // Missing or short position input leaves the view and all fields unchanged.
        if (position == null || position.length < 2) return;

        this.closeColor = tintColor;
        this.isRecording = isRecording;
        this.isStarted = btnimg;
        this.baseZoom = baseZoom;   // store the required base zoom
        float density = getContext().getResources().getDisplayMetrics().density;

        // Position is in dp and is converted to px. Negative values are clamped to 0.
        final int posX = Math.max(0, (int) (position[0] * density));
        final int posY = Math.max(0, (int) (position[1] * density));
        final int padding = (int) (paddingDp * density);
        // Example: size 40, padding 4 at density 2.0 gives padding 8 px and (int)(40 * 1.02 * 2) +
        // 16 = 81 + 16 = 97 px square.
        final int actualSizePx = (int) (size * 1.02f * density) + (padding * 2);
        final int cornerRadiusPx = (int) (cornerRadiusDp * density);
        // previewZoom is only set from baseZoom while it is still 0. Later calls change baseZoom
        // but not the current preview zoom.
        if (this.previewZoom == 0f) {
            this.previewZoom = baseZoom; // always match configured base zoom
        }

        // Initialize zoom button if needed
        if (zoomButton == null) {
            // The button is created and its listener set only on the first call. The listener
            // keeps the maxZoom, baseZoom and tintColor of that first call, while later calls only
            // restyle and reposition the button.
            zoomButton = new ImageButton(getContext());
            zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            zoomButton.setAdjustViewBounds(true);
            zoomButton.setOnClickListener(v -> {
                zoomedIn = !zoomedIn;
                previewZoom = zoomedIn ? maxZoom : baseZoom; // always use passed base zoom
                updateZoomIcon(zoomedIn, tintColor);
                setZoomFactor(previewZoom);
            });
            addView(zoomButton);
        }

        // Background
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        if (backgroundColor != null) {
            bg.setColor(backgroundColor);
        } else {
            bg.setColor(0x00000000); // fully transparent
        }
        bg.setCornerRadius(cornerRadiusPx);
        zoomButton.setBackground(bg);
        zoomButton.setPadding(padding, padding, padding, padding);

        // Icons
        Drawable flashOnDrawable;
        Drawable flashOffDrawable2;
        // isStarted carries btnimg. Caller bitmaps are used only when it is true, and a missing
        // bitmap falls back to the built-in icon.
        if (this.isStarted) {
            if (ZoomInBitmap != null) {
                Drawable flashOnDrawablekBtimap = new BitmapDrawable(getContext().getResources(), ZoomInBitmap);
                if (tintColor != null) {
                    // mutate() gives this drawable its own state, so the tint does not reach other
                    // users of the same image.
                    flashOnDrawablekBtimap = flashOnDrawablekBtimap.mutate();
                    flashOnDrawablekBtimap.setTint(tintColor);
                } else {
                    // A null tint leaves a caller bitmap in its own colours. The built-in icons
                    // fall back to white instead.
                    flashOnDrawablekBtimap.clearColorFilter();
                }
                flashOnDrawable=flashOnDrawablekBtimap;
            } else {
                 flashOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_in_24);
                int color = tintColor != null ? tintColor : Color.WHITE;
                if (flashOnDrawable != null) {
                    flashOnDrawable = flashOnDrawable.mutate(); // important to avoid shared instance
                    flashOnDrawable.setTint(color);
                }
            }
            if (ZoomOutBitmap != null) {
                Drawable flashOffDrawableBtimap =  new BitmapDrawable(getContext().getResources(), ZoomOutBitmap);
                if (tintColor != null) {
                    flashOffDrawableBtimap = flashOffDrawableBtimap.mutate();
                    flashOffDrawableBtimap.setTint(tintColor);
                } else {
                    flashOffDrawableBtimap.clearColorFilter();
                }
                flashOffDrawable2=flashOffDrawableBtimap;

            } else {
                flashOffDrawable2 = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_out_24);
                int color = tintColor != null ? tintColor : Color.WHITE;
                if (flashOffDrawable2 != null) {
                    flashOffDrawable2 = flashOffDrawable2.mutate();
                    flashOffDrawable2.setTint(color);
                }
            }
        } else {
            flashOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_in_24);
            flashOffDrawable2 = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_out_24);

            int color = tintColor != null ? tintColor : Color.WHITE;
            if (flashOnDrawable != null) {
                flashOnDrawable = flashOnDrawable.mutate();
                flashOnDrawable.setTint(color);
            }
            if (flashOffDrawable2 != null) {
                flashOffDrawable2 = flashOffDrawable2.mutate();
                flashOffDrawable2.setTint(color);
            }
        }

        this.flashOnDrawable2 = flashOnDrawable;
        this.flashOffDrawable = flashOffDrawable2;
        // The zoom-in icon is shown while zoomedIn is true. Otherwise the zoom-out icon is shown.
        Drawable currentDrawable = this.zoomedIn ? flashOnDrawable : flashOffDrawable2;
        zoomButton.setImageDrawable(currentDrawable);

        // Position of the zoom button inside the Syledex view
        post(() -> {
            int hostW = getWidth();
            int hostH = getHeight();

            // The button is kept fully inside the host. Example: host width 1080 and button 97
            // give maxX 983, so x 1000 becomes 983. A host smaller than the button pins it to 0.
            int maxX = Math.max(0, hostW - actualSizePx);
            int maxY = Math.max(0, hostH - actualSizePx);

            int clampedX = Math.min(posX, maxX);
            int clampedY = Math.min(posY, maxY);

            ViewGroup.LayoutParams lp = zoomButton.getLayoutParams();
            // Existing RelativeLayout params are reused so rules already on them are kept. Other
            // params are replaced.
            RelativeLayout.LayoutParams params = (lp instanceof RelativeLayout.LayoutParams)
                    ? (RelativeLayout.LayoutParams) lp
                    : new RelativeLayout.LayoutParams(actualSizePx, actualSizePx);

            params.width = actualSizePx;
            params.height = actualSizePx;

            // Position above preview (aligned top-left, margins are absolute px)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(clampedX, clampedY, 0, 0);
            zoomButton.setLayoutParams(params);
        });

        // The button is laid out but hidden. Nothing in this method makes it visible.
        zoomButton.setVisibility(View.INVISIBLE);
    }
    public SyledexConfig config;
    // Camera manager: provides camera parameters, zoom and flash features
    private BKDCameraManager cameraManager;
    // Barcode scanner stats
    private BarcodeScannerStats scannerStats;
    private BKDOverlayManager overlayManager;
    private boolean forceLegacyCamera;
    public boolean isForceLegacyCameraEnabled()  {
        return forceLegacyCamera;
    }

    // ========================================
    // Performance Metrics
    // ========================================
    private int frameCount = 0;
    // Counts frames decoded with image/thumbnail results
    private int frameCount2 = 0;

    public final Deque<DecodeEntry> decodeHistory = new LinkedList<>();
    public long spentMsInLastSecond = 0L;
    private boolean statusFlag = false;
    private int decodeAttemptCounter = 0;

    // Bitmap cache for performance
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapPool = new ArrayList<>();
    public long totalOCRTime = 0L; // total OCR decode duration (ms)
    public long totalBarcodeTime = 0L; // total barcode decode duration (ms)
    // ========================================
    // State Variables
    // ========================================
    private SyledexState state;
    private boolean isStarted = false;
    private boolean arEnabled = true;
    private boolean frozen = false; // Indicates if scanning is currently frozen
    private boolean canAcceptMoreResults = true;
    private boolean isFlashEnabled = false;
    private boolean cameraOpen = false; // Camera open/closed
    private boolean decodeRequested = false;
    private boolean callbackEnabled = false;
    private boolean cameraReady = false; // Camera ready/not ready
    private boolean isTorchSupported = false;
    private boolean isBusy = false;
    private boolean zoomedIn = false; // Flag to track current zoom state
    private boolean isRecording = false;
    // Tracks the currently applied zoom level (default is normal zoom = 1.0x)
    private float currentZoom = 1.0F;

    private final Set<String> emittedBarcodes = new HashSet<>();
    private final AtomicBoolean emitted = new AtomicBoolean(false);
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];
    private final Set<String> cachedTexts = new HashSet<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();
    private final Set<String> selectedTexts = new HashSet<>();

    List<Syledex.BKLocation> detectedLocations = new ArrayList<>();

    private final AtomicInteger activeTasks = new AtomicInteger(0);

    // ========================================
    // Timers and Handlers
    // ========================================
    private float previewZoom = 1.0F;
    private Runnable pendingRunnable;
    // ========================================
    // Fields
    // ========================================
    private Drawable flashOnDrawable2 = null;
    private Drawable flashOffDrawable = null;
    public final AtomicBoolean isDecoding = new AtomicBoolean(false); // Indicates if decoding is in progress
    private Integer closeColor = null;

    // Camera preview container
    private CameraParamsProvider previewContainer;

    private Boolean isFlashActive = Boolean.FALSE;

    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>(); // Results waiting to be processed
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();
    private List<BarcodeCacheEntry> barcodeHistory = new ArrayList<>();
    private List<BarcodeCacheEntry> ocrHistory = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();

    private Syledex.Result[] cachedResults = null;
    private Syledex.BKImage lastDecodedImage2 = null;

    private FrameDecodeListener asyncDecodeListener;     // Handles decoding of raw frame buffers
    private ImageDecodeListener arDecodeListener;       // Handles decoding with AR + image/thumbnail return

    Syledex.BKImage lastImage2;
    private byte[] frameData;
    private int frameWidth;
    private int frameDisplayWidth;

    private final List<Syledex.Result> overlayResults = new CopyOnWriteArrayList<>(); // Results currently shown on overlay
    private final Set<String> activeCodes = Collections.newSetFromMap(new ConcurrentHashMap<>()); // Tracks currently active barcode strings
    private List<Syledex.Result[]> resultBatches = new CopyOnWriteArrayList<>();
    private BKDResultListener resultListener;

    private int displayHeight;
    private ArrayList<DateStringPair<Date, String>> decodeTimeline;
    private float baseZoom = 0.0F;
    @Override
    public void onCameraFailedToOpen(final String message)
    {
        // State is set and scanning restored before the client is told, so the callback sees
        // CAMERA_NOT_READY.
        SyledexLog.e(logTag, message);
        state = SyledexState.CAMERA_NOT_READY;
        restoreScanning();
        if(cameraCallbackRef!=null) {
            // The client callback runs on mainHandler. It is skipped silently if the soft
            // reference has been cleared.
            mainHandler.post(new Runnable() {
                public void run() {
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen(message);
                    }
                }
            });
        }
    }
    @Override
    public void onCameraOpened(){

        // Waits HANDLER_DELAY_MS after open before removing the overlay view and turning AR back
        // on.
        new Handler(Looper.getMainLooper()).postDelayed(()->{
            removeOverlayView();
            arEnabled = true; },HANDLER_DELAY_MS);
    }

    private boolean freezeRequested = false;

    public void freezeScanning() {
        // No effect when the session closes on result, when the AR mode is not interactive or
        // MatchFilter, or when already frozen.
        if (config.isCloseSessionOnResultEnabled()) return;

        SyledexARMode mode = config.arConfig.arMode;
        boolean shouldProceed = mode == SyledexARMode.InteractiveDisabled ||
                mode == SyledexARMode.InteractiveEnabled ||
                mode == SyledexARMode.MatchFilter;

        if (!shouldProceed || frozen) return;

        // AR decoding and the overlay loop are stopped before the camera closes, so no further
        // frames feed them.
        arDecodeListener.pause();
        stopOverlayLoop();
        decodeTimeline = new ArrayList<>();

        isBusy = false;
        releaseScannerStats();

        callbackEnabled = false;

        // Stop camera if it's in any active/ready state
        if (isActiveState() || cameraOpen) {
            // The state drops to PREVIEW_ACTIVE before the camera is closed.
            state = SyledexState.PREVIEW_ACTIVE;
            cameraReady = false;

            overlayManager.removeLocationOverlay();
            overlayManager.removeROIOverlay();

            stopCameraAndHidePreview();
            cameraManager.closeCamera();
            cameraOpen = false;
        }

        captureFrozenFrame();

        // Both flags are set only after the frozen frame has been captured.
        frozen = true;
        freezeRequested = true;
    }

    /// Returns the current internal state of the Syledex scanner.
    public SyledexState getSyledexState() {
        return state;
    }
    public float getCurrentZoomFactor() {
        return currentZoom;
    }

    private SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<CameraCallback> cameraCallbackRef;
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    private Handler mainHandler;
    /**
     * With permission, the callback runs at once on the calling thread. Without it, the callback
     * is held by a SoftReference until permission is granted and may be collected before then.
     */
    public void getMaxZoomFactor(MaxZoomAvailableCallback maxZoomAvailableCallback) {
        if (BKDPermissionHelper.hasPermission(getContext(), android.Manifest.permission.CAMERA)) {
              cameraManager.getCameraParams();
              maxZoomAvailableCallback.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
        } else {
            maxZoomCallbackRef = new SoftReference<>(maxZoomAvailableCallback);
            requestCameraPermission();
        }
    }

    /**
     * Same rule as getMaxZoomFactor: the callback runs immediately with permission, or is held
     * softly while permission is requested.
     */
    public void isFlashAvailable(FlashAvailableCallback flashAvailableCallback) {
        if (BKDPermissionHelper.hasPermission(getContext(), android.Manifest.permission.CAMERA)) {
             cameraManager.getCameraParams();
            flashAvailableCallback.onFlashAvailable(cameraManager.isFlashAvailable());
        } else {
            flashCallbackRef = new SoftReference<>(flashAvailableCallback);
            requestCameraPermission();
        }
    }
    @Override
    public void onCameraReady() {
        SyledexLog.i(logTag, "Camera is ready");
        state = SyledexState.CAMERA_READY;
        restoreScanning();
        // isTorchSupported is set by pauseScanning when a pause comes before the camera is ready.
        // It blocks both automatic restarts below. resultCallbackRef.get() may return null.
        if (isFlashEnabled && decodeRequested && callbackEnabled && !isTorchSupported && !isBusy) {
            startScanning(resultCallbackRef.get());
        }
        // Continue scanning when the session is not closed on result
        if(isFlashEnabled && decodeRequested && callbackEnabled && !isTorchSupported){
            if(!config.isCloseSessionOnResultEnabled()){startScanning(resultCallbackRef.get());}
        }
        if(cameraCallbackRef!=null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraReady();
                    }
                }
            });
        }

    }
    /**
     * Pauses the barcode scanning process.
     *
     * Key Actions:
     * - Resets the decode timeline and scanner stats.
     * - Clears scanned barcodes and OCR strings from overlays.
     * - Updates the ROI overlay to reflect the paused state.
     * - Sets flags to prevent handling of new scans.
     */

    public void pauseScanning() {
        // --- Mark scanning as paused ---
        isBusy = true;

        // --- Reset decode timeline --
        decodeTimeline = new ArrayList<>();
        releaseScannerStats();
        clearAllResultsForPowerSavingMode(); // <-- clears all results, overlays, history lists, animations
        // isFlashActive is set to true on every pause.
        isFlashActive = true;
        // --- Update ROI overlay to reflect paused state ---
        updateRoiOverlay(false);
        // Only an active state drops to PREVIEW_ACTIVE. Other states stay as they are.
        if (isActiveState()) {
            state = SyledexState.PREVIEW_ACTIVE;
        }
        // If the camera is not ready or opening, remember the pause for later
        if (state == SyledexState.CAMERA_NOT_READY || state == SyledexState.CAMERA_IS_OPENING) {
            isTorchSupported = true;
        }
    }

    private List<Syledex.Result> batchResults = new ArrayList<>();
    private List<Syledex.Result> removedResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> queuedResults = new ArrayList<>();
    /**
     * Called for each new frame from the camera preview.
     * Handles frame decoding, AR frame storage, performance metrics, and preview frame dispatch.
     */
    @Override
    public void previewFrameReceived(byte[] frameBytes, int width, int height, int rotation, Image image) {
        // ========================================
        // Increment FPS counter for performance metrics
        // ========================================
        if (scannerStats != null) {
            scannerStats.incrementFPS();
        }
        // Increment frame counter
        frameCount++;
        // Entries older than this fall out of the one-second power-saving budget window.
        long oneSecondAgo = System.currentTimeMillis() - 1000;

        // ========================================
        // Apply Power Saving Logic to limit decode budget
        // ========================================
        // Apply power saving logic if enabled
        if (config.getPowerSavingMode() > 0) {
            // Old entries are removed under the deque's lock, and each removal subtracts its time
            // from spentMsInLastSecond. This keeps the total equal to the decode time still inside
            // the window.
            synchronized (decodeHistory) {
                // Clean up entries older than 1 second
                while (!decodeHistory.isEmpty() && decodeHistory.peek().timestampMs < oneSecondAgo) {
                    DecodeEntry old = decodeHistory.poll();
                    spentMsInLastSecond -= old.decodeTimeMs;
                }
            }

            // Get power level configuration for current mode
            PowerLevelConfig powerConfig = PowerLevelConfig.forLevel(config.getPowerSavingMode());

            // Check if we've exceeded the budget (-1 means no budget)
            if (powerConfig.budgetMsPerSec != -1 &&
                    spentMsInLastSecond >= powerConfig.budgetMsPerSec) {
                // Budget exhausted → reject this frame and close image
                if (image != null) {
                    image.close();
                }
                // A skipped frame must close its Image before returning, or the camera cannot
                // reuse that buffer.
                Log.d("BarkoderView44", "Frame skipped - budget exhausted (" + spentMsInLastSecond + "ms/" + powerConfig.budgetMsPerSec + "ms)");
                return;
            }

            // Atomically check and set isDecoding flag to prevent race conditions
            if (!isDecoding.compareAndSet(false, true)) {
                // Decoder is already busy processing another frame → skip this one
                if (image != null) {
                    image.close();
                }
                Log.d("BarkoderView44", "Frame skipped - decoder busy");
                return;
            }

            // Increment attempt counter
            decodeAttemptCounter++;

            // Determine if this is a full resolution attempt based on power level configuration
            boolean isFullResolutionAttempt = powerConfig.fullEveryNAttempts <= 1 ||
                    decodeAttemptCounter % powerConfig.fullEveryNAttempts == 0;

            // Set disable_full_resolution_decode option
            boolean isLargeResolution = width >= 1920 && height >= 1080;

            if (isLargeResolution) {
                if (isFullResolutionAttempt) {
                    // Full resolution attempt → enable full resolution decode
                    Syledex.SetCustomOption(config.getDecoderConfig(), "disable_full_resolution_decode", 0);
                } else {
                    // Skip full resolution attempt → disable full resolution decode
                    Syledex.SetCustomOption(config.getDecoderConfig(), "disable_full_resolution_decode", 1);
                }
            } else {
                // Low resolution image → always enable full resolution
                Syledex.SetCustomOption(config.getDecoderConfig(), "disable_full_resolution_decode", 0);
            }
        }
        // ========================================
        // Start tracking decoding session timestamp
        // ========================================
        long decodingStartTs = System.currentTimeMillis();
        // ========================================
        // When both OCR and barcode decoding are enabled, decode some frames with a cloned
        // config that has OCR text disabled, to balance OCR and barcode processing time.
        // ========================================
        Syledex.Config decoderConfig = config.getDecoderConfig();
        boolean isOCRTextEnabled = decoderConfig.OCRText.enabled;
        boolean isCodeTypeEnabled = isAnyCodeTypeEnabled(decoderConfig);
        int threadsLimit = SyledexConfig.GetThreadsLimit();
        // The config is cloned before OCR is turned off, so the shared decoder config keeps OCR on
        // for later frames.
        if (isOCRTextEnabled && isCodeTypeEnabled) {
            // With one thread, OCR is dropped for a frame whenever total OCR time so far exceeds
            // total barcode time.
            if (threadsLimit == 1) {
                if (totalOCRTime > totalBarcodeTime) {
                    decoderConfig = decoderConfig.clone();
                    decoderConfig.OCRText.enabled = false;
                }
            } else if (threadsLimit > 1) {
                // With N threads, only every Nth frame keeps OCR. Example: with N = 4, counter
                // values 0, 4 and 8 keep it, and 1 to 3 and 5 to 7 decode barcodes only.
                if (activeTasks.getAndIncrement() % threadsLimit != 0) {
                    decoderConfig = decoderConfig.clone();
                    decoderConfig.OCRText.enabled = false;
                }
            }
        }

        // ========================================
        // Handle AR mode: store a copy of current frame for AR processing/visualization
        // ========================================
        if (config.arConfig.arMode != SyledexARMode.OFF) {
            // Keeps the latest frame, with its size and rotation, for AR use. Image frames are
            // converted to NV21 first, and a failed or empty conversion keeps the previous frame.
            if (frameBytes != null && frameBytes.length > 0) {
                frameData = frameBytes;
                frameWidth = width;
                frameDisplayWidth = height;
                displayHeight = rotation;
                lastImage2 = new Syledex.BKImage(frameData, frameWidth, frameDisplayWidth);
            } else {
                if (image != null) {
                    try {
                        byte[] converted = yuvImageToNv21(image);
                        if (converted != null) {
                            if (converted.length > 0) {
                                frameData = converted;
                                frameWidth = width;
                                frameDisplayWidth = height;
                                displayHeight = rotation;
                                lastImage2 = new Syledex.BKImage(frameData, frameWidth, frameDisplayWidth);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("error", e.toString());
                    }
                }
            }
        }

        // ========================================
        // Ensure camera preview is visible when the scanner is in an active phase
        // ========================================
        if (previewContainer.getVisibility() != View.VISIBLE && isActiveState()) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        previewContainer.setVisibility(View.VISIBLE);
                    }
                });

        }

        // ========================================
        // Perform per-state frame handling
        // ========================================
        boolean arFrameConsumed = false;

        if (state == SyledexState.PREVIEW_ACTIVE && config != null) {
            arFrameConsumed = true;
        }

        if (state == SyledexState.DECODING_ACTIVE && config != null) {
            updateNoDecodersOverlay();
            arFrameConsumed = true;
        }

        // The ROI overlay is refreshed only in the preview-active and decoding-active states.
        if (arFrameConsumed) {
            updateRoiOverlay(false);
        }
        // A busy decoder drops Image frames only. Byte-array frames carry on into the branch
        // below.
        if (Syledex.IsDecoderBusy() && image != null) {
            image.close();
            return;
        }
        if (state == SyledexState.DECODING_ACTIVE && config != null) {
            // Byte-array frames always go to asyncDecodeListener, whatever the AR and image-result
            // settings.
            if (frameBytes != null ) {
                Syledex.BKImage bkImage = new Syledex.BKImage(frameBytes, width, height);
                asyncDecodeListener.setRotation(rotation);
                asyncDecodeListener.startDecoding(decodingStartTs, decoderConfig);
                Syledex.DecodeImageAsync(decoderConfig, bkImage, asyncDecodeListener);
                if (scannerStats != null) {
                    scannerStats.incrementDPS();
                }
            } else if (image != null) {
                // The listener is picked per frame: arDecodeListener when an image or thumbnail
                // must come back with the result, and resultListener otherwise.
                int result = -1;
                if (config.arConfig.arMode != SyledexARMode.OFF) {
                    if (config.arConfig.imageResultEnabled || config.arConfig.barcodeThumbnailOnResult) {
                        arDecodeListener.startDecoding(decodingStartTs, decoderConfig);
                        result = Syledex.DecodeImageAsync(decoderConfig, image, arDecodeListener);
                    } else {
                        resultListener.setFrameData(decodingStartTs, decoderConfig);
                        result = Syledex.DecodeImageAsync(decoderConfig, image, resultListener);
                    }
                } else {
                    if (config.isImageResultEnabled() || config.getThumbnailOnResulEnabled()) {
                        arDecodeListener.startDecoding(decodingStartTs, decoderConfig);
                        result = Syledex.DecodeImageAsync(decoderConfig, image, arDecodeListener);
                        // Only non-AR frames decoded with image or thumbnail results are counted
                        // here.
                        frameCount2++;
                    } else {
                        resultListener.setFrameData(decodingStartTs, decoderConfig);
                        result = Syledex.DecodeImageAsync(decoderConfig, image, resultListener);
                    }
                }
                if (scannerStats != null) {
                    scannerStats.incrementDPS();
                }
                // Only a -1 return closes the Image here. On any other return it is left open
                // after being passed to the listener.
                if (result == -1) {
                    image.close(); // Close the image only if decoding failed
                    return;
                }
            }
        } else {
            // Frames outside the decoding-active state are handed to the preview-frame dispatch
            // without being decoded.
            dispatchPreviewFrame(frameBytes, width, height, rotation, image);
        }
    }

    public void removeResultFromList(String resultToRemove) {
        // Removes every pending result whose text matches, not just the first.
        pendingResults.removeIf(resultfind -> resultfind.textualData.equals(resultToRemove));
    }

    /**
     * Clears all cached AR, OCR, barcode, and interactive-filter state.
     *
     * This method resets:
     * - AR/OCR history, cached results, images and locations.
     * - Selected and emitted barcodes.
     * - Overlay results and the overlay manager.
     */
    public void resetArCache() {
        // The overlay loop is stopped on the calling thread. The clearing below runs later on the
        // main looper, after work already posted there.
        try { stopOverlayLoop(); } catch (Throwable ignored) {}

        uiHandler.post(() -> {
            // Each clear is guarded on its own, so a failure in one still lets the rest run.
            try { cacheEntries.clear(); } catch (Throwable ignored) {}
            try { arVisibleEntries.clear(); } catch (Throwable ignored) {}
            try { barcodeHistory.clear(); } catch (Throwable ignored) {}
            try { ocrHistory.clear(); } catch (Throwable ignored) {}

            try { selectedTexts.clear(); } catch (Throwable ignored) {}
            try { arResults.clear(); } catch (Throwable ignored) {}
            try { pendingResults.clear(); } catch (Throwable ignored) {}
            try { batchResults.clear(); } catch (Throwable ignored) {}
            try { removedResults.clear(); } catch (Throwable ignored) {}
            try { queuedResults.clear(); } catch (Throwable ignored) {}
            try { cachedTexts.clear(); } catch (Throwable ignored) {}
            try { locationsByText.clear(); } catch (Throwable ignored) {}
            try { bitmapCache.clear(); } catch (Throwable ignored) {}
            try { bitmapPool.clear(); } catch (Throwable ignored) {}

            try { emittedBarcodes.clear(); } catch (Throwable ignored) {}
            try { detectedLocations.clear(); } catch (Throwable ignored) {}
            // A new empty array replaces the old one, so readers of the volatile field never see a
            // half-cleared array.
            latestResults = new Syledex.Result[0];
            emitted.set(false);
            canAcceptMoreResults = true;
            cachedResults = null;
            lastDecodedImage2 = null;
            decodeTimeline = new ArrayList<>();

            try { overlayResults.clear(); } catch (Throwable ignored) {}
            try { activeCodes.clear(); } catch (Throwable ignored) {}
            try { resultBatches.clear(); } catch (Throwable ignored) {}

            if (overlayManager != null) {
                try { overlayManager.reset(); } catch (Throwable ignored) {}
            }
        });
    }

}
