package com.syledex;
import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// This file is one section of the SyledexView class. This section covers the frozen frame,
// camera start-up and permission flow, and the AR overlay. It uses these members declared elsewhere:
//   private final View.OnLayoutChangeListener layoutChangeListener
//   public void startScanning(SyledexResultCallback callback) throws NullPointerException
//   public void stopOverlayLoop()
//   private void initGestureDetector()
//   private boolean isActiveState()
//   private void notifyCallbacks()
//   private void removeOverlayView()
//   private void updateZoomIcon(boolean z, Integer integer)
//   private void updateFlashIcon(boolean z, Integer integer)
//   private void handleTouchSelection(float f1, float f2)
//   private void selectLocationAt(float f1, float f2)
//   private boolean isPointInLocation(float f1, float f2, Syledex.BKLocation location, int i1, int i2, int i3, int i4)
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    /**
     * Fields up to the constructor-free methods below hold scanner, camera and AR overlay state
     * that the methods in this section read and reset.
     */
    private static final String logTag;

    private int frameCounter;
    private int frameCount2 = 0;
    private int fpsCounter;
    Bitmap annotatedBitmap = null;
    private ViewGroup layoutContainer;
    private ImageButton closeButton;
    public SyledexConfig config;
    private float baseZoom = 0.0f;
  
    private Vibrator vibrator;
    private BKDToneGenerator toneGenerator;
    private CameraParamsProvider previewContainer;

    private BKDCameraManager cameraManager;


    private BKDOverlayManager overlayManager;

    private boolean resultsEmitted = false;
  
    private SyledexState state;

    private boolean freezeRequested = false;
    private boolean canAcceptMoreResults = true;
    private boolean frozen = false;
  
    private final AtomicBoolean emitted = new AtomicBoolean(false);
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];
    private boolean isPaused;

    private final Set<String> cachedTexts = new HashSet<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean cameraReadyFlag;
    private boolean arEnabled = true;
  
    private float currentZoom = 1.0f;
    private boolean isFlashEnabled = false;
    private boolean cameraOpen = false;


    private boolean decodeRequested = false;
 

    private BarcodeScannerStats scannerStats;
    private ImageButton zoomButton;
    private ImageButton flashButton;
    /**
     * Static, so every SyledexView instance shares one frozen-frame view; captureFrozenFrame
     * replaces it each time it builds one.
     */
    private static ImageView overlayImageView;



    private int cameraOrientation;

    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();
    private final Set<String> selectedTexts = new HashSet<>();

    private int viewOffsetX = 0;
    private int viewHeight = 0;
    Syledex.BKImage previousImage;
    private int frameWidth;
    private int frameDisplayWidth;
    private boolean frozenImageDrawn = false;
    /**
     * Copy-on-write lists let the overlay iterate a snapshot while new results are appended, so no
     * lock is needed around the loops.
     */
    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>();

    private List<Syledex.Result> removedResults = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    /**
     * Plain list that captureFrozenFrame replaces wholesale; the double-tap handler iterates
     * whichever list was last assigned.
     */
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();

    private boolean callbackEnabled = false;
    private boolean cameraReady = false;
    private boolean isBusy = false;
    private List<Syledex.Result[]> resultBatches = new CopyOnWriteArrayList<>();
    private Bitmap cachedFrameBitmap;
    private Bitmap cachedOverlayBitmap;
    private float previewZoom = 1.0f;
    private boolean flashEnabled = false;
    Syledex.BKImage lastImage2;
    private Integer closeColor = null;
    private Integer flashButtonState = null;
    private Boolean isFlashActive = false;
    /**
     * On an unfrozen capture, lastViewWidth and lastRotation receive this view's width and height,
     * and lastMeasuredWidth receives viewOffsetX, despite their names.
     */
    private int lastMeasuredHeight, lastMeasuredWidth, lastRotation, lastViewWidth;

    /**
     * Soft reference: get() returns null once the callback has been cleared under memory pressure,
     * and that null is passed on to startScanning.
     */
    private SoftReference<SyledexResultCallback> resultCallbackRef;

    private Handler mainHandler;

    private boolean closeButtonEnabled = false;

    private ArrayList<DateStringPair<Date, String>> decodeTimeline;

    private ImageDecodeListener arDecodeListener;
    private boolean flashAvailable = false;
    private Runnable delayedRunnable;
    private Runnable pendingAction;
    private boolean isRecording = false;
    /**
     * Leaves the frozen state and restarts scanning, but only while the frozen-frame view is
     * attached; otherwise nothing changes.
     */
    public void unfreezeScanning() {


        if (overlayImageView != null && overlayImageView.getParent() != null) {

            // The contrast boost runs at most once per freeze; frozenImageDrawn stops a second
            // pass from compounding it to 1.69.
            if (frozenImageDrawn == false) {

                if(cachedOverlayBitmap != null) {
                    Canvas overlayCanvas = new Canvas(cachedOverlayBitmap);

                    Paint paint = new Paint();

                    // Scales R, G and B by 1.3 with no offset, keeping alpha; channels clamp at
                    // 255, so 100 becomes 130 and 200 becomes 255.
                    float contrast = 1.3f;   // 1 = normal, > 1 = more contrast

                    ColorMatrix cm = new ColorMatrix(new float[]{
                            contrast, 0, 0, 0, 0,
                            0, contrast, 0, 0, 0,
                            0, 0, contrast, 0, 0,
                            0, 0, 0, 1, 0
                    });

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

                    paint.setColorFilter(filter);

                    // Redraw the bitmap on itself to brighten it
                    overlayCanvas.drawBitmap(cachedOverlayBitmap, 0, 0, paint);
                    overlayImageView.postInvalidate();
                    frozenImageDrawn = true;
                }


                Canvas canvas = new Canvas(cachedFrameBitmap);

                // Paint with a contrast boost
                Paint paint = new Paint();

                float contrast = 1.3f;   // 1 = normal, > 1 = more contrast

                ColorMatrix cm = new ColorMatrix(new float[]{
                        contrast, 0, 0, 0, 0,
                        0, contrast, 0, 0, 0,
                        0, 0, contrast, 0, 0,
                        0, 0, 0, 1, 0
                });

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

                paint.setColorFilter(filter);

                // Redraw the bitmap on itself to brighten it
                canvas.drawBitmap(cachedFrameBitmap, 0, 0, paint);
                overlayImageView.postInvalidate();
                frozenImageDrawn = true;


            }


            // Order matters: camera parameters are read, zoom restored, decoding resumed, and only
            // then is scanning restarted.
            cameraManager.getCameraParams();

            // 1.0 is the default zoom, so a zoom call is made only when the user changed it.
            if(currentZoom != 1.0f)
                cameraManager.setInitialZoom(currentZoom);

            arDecodeListener.resume();

            startScanning(resultCallbackRef.get());

            freezeRequested = false;
            frozen = false;
            // Disables the double-tap resume path until arEnabled is set again.
            arEnabled = false;

        }



    }
    /**
     * The state is set to CAMERA_NOT_READY even when the preview was not active.
     */
    private void stopCameraAndHidePreview() {

        // Stops the preview only in an active state; the boolean passed to
        // stopCameraAndHidePreview is false here.
        if (isActiveState())
            cameraManager.stopCameraPreview(false);



        state = SyledexState.CAMERA_NOT_READY;
        // Hide the preview on the UI thread

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Returns the view to its initial state; each step is wrapped so that one failure does not
     * stop the rest of the reset.
     */
    private void resetScanning() {


        canAcceptMoreResults = true;

        flashEnabled = false;
        previewZoom = 1.0f;



        resultsEmitted = false;

        try {
            // Pausing first stops new decode results from refilling the caches cleared below.
            arDecodeListener.pause();
        } catch (Throwable t) {}
        if (closeButton!= null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
        if (flashButton != null) {
            flashButton.setVisibility(View.INVISIBLE);
            updateFlashIcon(false, flashButtonState);
        }
        if (zoomButton != null) {
            zoomButton.setVisibility(View.INVISIBLE);
            updateZoomIcon(false, closeColor);
        }

        try { stopOverlayLoop(); } catch (Throwable t) {}

        overlayManager.reset();

        frozen = false;
        try {cachedTexts.clear();} catch (Throwable t) {}

        try { removeOverlayView(); } catch (Throwable t) {}

        try { cacheEntries.clear(); } catch (Throwable t) {}
        try { arVisibleEntries.clear(); } catch (Throwable t) {}
        try { selectedTexts.clear(); } catch (Throwable t) {}
        try { arResults.clear(); } catch (Throwable t) {}
        try { pendingResults.clear(); } catch (Throwable t) {}
        try { removedResults.clear(); } catch (Throwable t) {}

        // Replaced rather than cleared, so any holder of the old list keeps its entries.
        decodeTimeline = new ArrayList<>();

        isBusy = false;

        try { releaseScannerStats(); } catch (Throwable t) {}
        callbackEnabled = false;


        // Camera teardown runs only when a preview is active or the camera is marked open; the
        // view and cache reset above always runs.
        if(isActiveState() || cameraOpen) {

            // stopCameraAndHidePreview, called below, overwrites this with CAMERA_NOT_READY, so
            // the block ends in that state unless it throws.
            state = SyledexState.PREVIEW_ACTIVE;
            cameraReady = false;

            try { overlayManager.removeLocationOverlay(); } catch (Throwable t) {}
            try { overlayManager.removeROIOverlay(); } catch (Throwable t) {}
            try { stopCameraAndHidePreview(); } catch (Throwable t) {}

            try { cameraManager.closeCamera(); } catch (Throwable t) {}

            cameraOpen = false;
        }

        // Runs whether or not a camera was open, so the next session starts at zoom 1.
        try { cameraManager.setInitialZoom(1); } catch (Throwable t) {}

    }

    /**
     * Safe to call repeatedly: timers are invalidated before the reference is dropped, and a null
     * field is skipped.
     */
    private void releaseScannerStats() {
        if (scannerStats != null) {
            scannerStats.invalidateTimers();
            scannerStats = null;
        }
    }

    /**
     * Reads config without a null check, so config must be set before this is called.
     */
    private void updateNoDecodersOverlay() {
        // Check if there is at least one active decoder
        int len = config.getDecoderConfig().GetEnabledDecoders().length;
        if (len == 0) {
            // No active decoders, add the overlay
            overlayManager.addNoActiveDecodersText();
        } else {
            // There are active decoders, remove the overlay if it exists
            overlayManager.removeNoActiveDecodersText();
        }
    }

    private void playBeepOnSuccess() {
        // A null config means no beep.
        if (config != null && config.isBeepOnSuccessEnabled())
            toneGenerator.playBeepSound();
    }

    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            // Cancelling first makes back-to-back successes restart a single 150 ms pulse instead
            // of queueing them.
            vibrator.cancel();
            vibrator.vibrate(150);
        }
    }





    /**
     * The CAMERA_IS_OPENING guard stops a second open while one is in flight; repeated calls only
     * log.
     */
    private void openCamera()
    {
        if (state != SyledexState.CAMERA_IS_OPENING)
        {
            // The preview stays hidden until the camera delivers frames.
            previewContainer.setVisibility(INVISIBLE);

            // With no display attached, nothing happens and the state is left unchanged, so a
            // later call can retry.
            if (previewContainer.getPreviewView().getDisplay() != null) {
                state = SyledexState.CAMERA_IS_OPENING;
                if (config != null)
                {
                    // The resolution must be applied before openCamera so the first session uses
                    // it.
                    cameraManager.setCameraResolution(config.getSyledexResolution(), false);
                }

                cameraManager.openCamera(previewContainer.getPreviewView());

                if (layoutContainer != null) {
                    // Remove-then-add keeps exactly one registration across repeated opens;
                    // removing an unregistered listener does nothing.
                    layoutContainer.removeOnLayoutChangeListener(layoutChangeListener);
                    layoutContainer.addOnLayoutChangeListener(layoutChangeListener);
                }
            }
        }
        else
        {
            SyledexLog.i(logTag, "Camera is opening");
        }
    }



    /**
     * Ignores calls while a request is pending, so only one permission dialog is raised.
     */
    private void requestCameraPermission() {
        if (state == SyledexState.REQUESTING_PERMISSION) return;

        state = SyledexState.REQUESTING_PERMISSION;

        BKDPermissionHelper.requestPermission(getContext(), Manifest.permission.CAMERA,
                new BKDPermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(int reason) {
                        // Whatever the result, the state leaves REQUESTING_PERMISSION so later
                        // requests are accepted.
                        state = SyledexState.CAMERA_NOT_READY;

                        // Callbacks are notified only when reason is 0; any other reason just
                        // leaves CAMERA_NOT_READY.
                        if (reason == 0) {
                            notifyCallbacks();
                            isPaused = false;
                            cameraReadyFlag = false;
                            return;
                        }

                    }
                });
    }

    private void requestCameraPermissionAndOpen() {
        if (state == SyledexState.REQUESTING_PERMISSION) return;

        state = SyledexState.REQUESTING_PERMISSION;

        BKDPermissionHelper.requestPermission(getContext(), Manifest.permission.CAMERA,
                new BKDPermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(int reason) {
                        // Setting CAMERA_NOT_READY first also lets openCamera's CAMERA_IS_OPENING
                        // guard pass.
                        state = SyledexState.CAMERA_NOT_READY;

                        // A non-zero reason notifies callbacks and does not open the camera; only
                        // reason 0 continues.
                        if (reason != 0) {
                            notifyCallbacks();
                            isPaused = false;
                            cameraReadyFlag = false;
                            return;
                        }

                        // Permission is checked again, so the camera opens only when CAMERA
                        // permission is actually held.
                        if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                            // openCamera runs on the main looper after 300 ms, not directly inside
                            // the permission callback.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                openCamera();
                            }, 300);
                        }
                    }
                });
    }




    private void updateAROverlay() {
        // Touch selection is set up only for interactive AR modes; OFF and NonInteractive get no
        // gesture detector.
        if (config.arConfig.getARMode() != SyledexARMode.OFF && config.arConfig.getARMode() != SyledexARMode.NonInteractive) {

            initGestureDetector();

        }
    }
    /**
     * Renders the last frame with its AR boxes into a bitmap and shows it over the preview.
     */
    private void captureFrozenFrame() {
        // Rotation of this view's display, 0 when the view is not attached; the unfrozen branch
        // uses the default display's rotation instead.
        int displayRotation = 0;



        Display display = getDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }



        int rotation = 0;

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);


        rotation = windowManager.getDefaultDisplay().getRotation();

        long now = System.currentTimeMillis();



        // The first capture snapshots frame and view geometry into fields, and the frozen branch
        // re-renders from that snapshot.
        if (frozen == false) {
            // cameraOrientation receives frameDisplayWidth and fpsCounter receives frameWidth; the
            // else branch reads them back as cameraH and cameraW.
            cameraOrientation = frameDisplayWidth;
            fpsCounter = frameWidth;
            previousImage = lastImage2;
            lastMeasuredHeight = viewHeight;
            lastMeasuredWidth = viewOffsetX;
            lastViewWidth = getWidth();
            lastRotation = getHeight();
            frameCounter = displayRotation;

            // A fresh list, so the snapshot no longer shares entries with the live cache.
            arVisibleEntries = new ArrayList<>();

            for (BarcodeCacheEntry src : cacheEntries) {
                if (src == null) continue;

                // 1) Create a new entry instance

                BarcodeCacheEntry entryCopy = new BarcodeCacheEntry();

                // 2) Copy textual data, flags, etc.
                entryCopy.textualData = src.textualData;
                entryCopy.isSelected = src.isSelected;
                entryCopy.isVisible  = src.isVisible;
                entryCopy.barcodeType = src.barcodeType;
                entryCopy.lastDetectedTime = src.lastDetectedTime;
                entryCopy.progress = src.progress;


                // 3) Deep-copy the BKLocation (points array)
                if (src.currentLocation != null) {
                    // Points are copied one by one so later tracking updates to the live entry
                    // cannot move boxes in the frozen image.
                    entryCopy.currentLocation = new Syledex.BKLocation();
                    entryCopy.currentLocation.points =
                            new Syledex.BKPoint[src.currentLocation.points.length];
                    for (int i = 0; i < src.currentLocation.points.length; i++) {
                        Syledex.BKPoint p = src.currentLocation.points[i];
                        entryCopy.currentLocation.points[i] =
                                new Syledex.BKPoint(p.x, p.y);
                    }
                }
                if (src.targetLocation != null) {
                    entryCopy.targetLocation = new Syledex.BKLocation();
                    entryCopy.targetLocation.points =
                            new Syledex.BKPoint[src.targetLocation.points.length];
                    for (int i = 0; i < src.targetLocation.points.length; i++) {
                        Syledex.BKPoint p = src.targetLocation.points[i];
                        entryCopy.targetLocation.points[i] =
                                new Syledex.BKPoint(p.x, p.y);
                    }
                }

                // Keeps only entries seen within resultDisappearanceDelayMs; with a 1000 ms delay,
                // one last seen 1200 ms ago is dropped.
                if (now - src.lastDetectedTime <= config.arConfig.resultDisappearanceDelayMs) {
                    arVisibleEntries.add(entryCopy);
                }
            }

            // Copied so rendering sees a fixed set of batches even if more arrive meanwhile.
            List<Syledex.Result[]> arResultBatches = new ArrayList<>(resultBatches);
            Syledex.BKImage image = lastImage2;
            List<BarcodeCacheEntry> cacheVisibleEntries = arVisibleEntries;
            int cameraW    = frameWidth;
            int cameraH    = frameDisplayWidth;
            int nonSelectedColor      = config.arConfig.nonSelectedLocationLineColor;
            float nonSelectedLineWidth = config.arConfig.nonSelectedLocationLineWidth;
            int selectedColor         = config.arConfig.selectedLocationColor;
            int headerTextSelected    = config.arConfig.headerTextColorSelected;
            int headerTextNonSelected = config.arConfig.headerTextColorNonSelected;
            SyledexARHeaderShowMode showMode = config.arConfig.headerShowMode;
            float selectedBoxLineWidthDp   = config.arConfig.selectedLocationLineWidth;
            float headerHeightDp      = config.arConfig.headerHeight;
            float headerTextMinHeightDp       = config.arConfig.headerMinTextHeight;
            float headerTextMaxHeightDp       = config.arConfig.headerMaxTextHeight;
            float headerTextVMarginDp = config.arConfig.headerVerticalTextMargin;
            float headerTextHMarginDp = config.arConfig.headerHorizontalTextMargin;
            SyledexARLocationType locType = config.arConfig.locationType;
            int vWidth     = this.getWidth();   // how large our overlay View is
            int vHeight    = this.getHeight();
            // These two parameter positions take the preview's measured size here, but viewOffsetX
            // and viewHeight in the frozen branch.
            int previewWidth  = previewContainer.getPreviewView().getMeasuredWidth();
            int previewHeight = previewContainer.getPreviewView().getMeasuredHeight();
            cachedFrameBitmap = BarcodeBitmaps.createAnnotatedImage(
                    arResultBatches,
                    image,
                    cacheVisibleEntries,
                    rotation,
                    cameraW,
                    cameraH,
                    nonSelectedColor,
                    nonSelectedLineWidth,
                    selectedColor,
                    headerTextSelected,
                    headerTextNonSelected,
                    showMode,
                    selectedBoxLineWidthDp,
                    headerHeightDp,
                    headerTextMinHeightDp,
                    headerTextMaxHeightDp,
                    headerTextVMarginDp,
                    headerTextHMarginDp,
                    locType,
                    vWidth,
                    vHeight,
                    previewWidth,
                    previewHeight, config.arConfig.headerTextFormat, config.getSyledexResolution()
            );
        } else {
            List<Syledex.Result[]> arResultBatches = new ArrayList<>(resultBatches);
            Syledex.BKImage image = previousImage;
            List<BarcodeCacheEntry> cacheVisibleEntries = arVisibleEntries;
            // Reuses the geometry stored by the earlier unfrozen capture, so the redraw matches
            // the first frozen frame.
            int cameraW    = fpsCounter;
            int cameraH    = cameraOrientation;
            int nonSelectedColor      = config.arConfig.nonSelectedLocationLineColor;
            float nonSelectedLineWidth = config.arConfig.nonSelectedLocationLineWidth;
            int selectedColor         = config.arConfig.selectedLocationColor;
            int headerTextSelected    = config.arConfig.headerTextColorSelected;
            int headerTextNonSelected = config.arConfig.headerTextColorNonSelected;
            SyledexARHeaderShowMode showMode = config.arConfig.headerShowMode;
            float selectedBoxLineWidthDp   = config.arConfig.selectedLocationLineWidth;
            float headerHeightDp      = config.arConfig.headerHeight;
            float headerTextMinHeightDp      = config.arConfig.headerMinTextHeight;
            float headerTextMaxHeightDp       = config.arConfig.headerMaxTextHeight;
            float headerTextVMarginDp = config.arConfig.headerVerticalTextMargin;
            float headerTextHMarginDp = config.arConfig.headerHorizontalTextMargin;
            SyledexARLocationType locType = config.arConfig.locationType;
            int vWidth     = this.getWidth();   // how large our overlay View is
            int vHeight    = this.getHeight();
            int rot = frameCounter;
            int shiftXLocal = viewOffsetX;
            int shiftYLocal = viewHeight;
            cachedOverlayBitmap = BarcodeBitmaps.createAnnotatedImage(
                    arResultBatches,
                    image,
                    cacheVisibleEntries,
                    rot,
                    cameraW,
                    cameraH,
                    nonSelectedColor,
                    nonSelectedLineWidth,
                    selectedColor,
                    headerTextSelected,
                    headerTextNonSelected,
                    showMode,
                    selectedBoxLineWidthDp,
                    headerHeightDp,
                    headerTextMinHeightDp,
                    headerTextMaxHeightDp,
                    headerTextVMarginDp,
                    headerTextHMarginDp,
                    locType,
                    vWidth,
                    vHeight,
                    shiftXLocal,
                    shiftYLocal, config.arConfig.headerTextFormat, config.getSyledexResolution()
            );
        }




        // The view is built only when cachedFrameBitmap exists; in the frozen branch that bitmap
        // comes from an earlier unfrozen capture.
        if (cachedFrameBitmap != null) {

            overlayImageView = new ImageView(getContext());
            overlayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams imageParams =
                    new RelativeLayout.LayoutParams(lastViewWidth, lastRotation);

          
            overlayImageView.setLayoutParams(imageParams);

            // Z 99 keeps the frame above the preview, while the buttons at 100 stay above the
            // frame.
            overlayImageView.setZ(99);

            // Add it on top of the SurfaceView

            if (frozen == false)
                overlayImageView.setImageBitmap(cachedFrameBitmap);
            else
                overlayImageView.setImageBitmap(cachedOverlayBitmap);

            if (overlayImageView.getParent() == null) {
                addView(overlayImageView);
            }


            overlayImageView.bringToFront();

            // Clickable so touches land on this view and its listener, not on the preview below
            // it.
            overlayImageView.setClickable(true);
            overlayImageView.setFocusable(true);

            // The flash button returns only when flash is available, zoom only when isRecording,
            // and close only when enabled.
            if (flashButton != null && flashAvailable) {
                flashButton.setZ(100);
                flashButton.setVisibility(VISIBLE);
                flashButton.bringToFront();
            }
            if (zoomButton != null && isRecording) {
                zoomButton.setZ(100);
                zoomButton.setVisibility(VISIBLE);
                zoomButton.bringToFront();
            }
            if (closeButton != null && closeButtonEnabled) {
                closeButton.setZ(100);
                closeButton.setVisibility(VISIBLE);
                closeButton.bringToFront();
            }

            overlayImageView.setOnTouchListener(new OnTouchListener() {
                // Created once per listener, so double-tap timing carries across touch events.
                final GestureDetector gestureDetector =
                        new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {

                                // With AR disabled, a double tap is consumed and does nothing.
                                if (arEnabled) {
                                    float x = e.getX();
                                    float y = e.getY();

                                    for (BarcodeCacheEntry entry : arVisibleEntries) {

                                        if (!entry.isVisible) continue;
                                        Syledex.BKLocation loc = entry.currentLocation;
                                        if (loc != null && loc.points != null) {

                                            // Hit-testing uses the snapshot image size and
                                            // offsets, matching the geometry the frozen frame was
                                            // drawn with.
                                            if (isPointInLocation(
                                                    x, y,
                                                    loc,
                                                    previousImage.width, previousImage.height,
                                                    viewOffsetX, viewHeight)) {

                                                selectLocationAt(x, y);
                                                handleTouchSelection(x, y);

                                                // A double tap on a barcode only selects it;
                                                // scanning stays frozen.
                                                return true;
                                            }
                                        }
                                    }

                                    // A double tap outside every barcode resumes scanning, with
                                    // the same steps as unfreezeScanning.
                                    if (frozenImageDrawn == false) {

                                        if(cachedOverlayBitmap != null) {
                                            Canvas overlayCanvas = new Canvas(cachedOverlayBitmap);

                                            Paint paint = new Paint();

                                            float contrast = 1.3f;   // 1 = normal, > 1 = more contrast

                                            ColorMatrix cm = new ColorMatrix(new float[]{
                                                    contrast, 0, 0, 0, 0,
                                                    0, contrast, 0, 0, 0,
                                                    0, 0, contrast, 0, 0,
                                                    0, 0, 0, 1, 0
                                            });

                                            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

                                            paint.setColorFilter(filter);

                                            // Redraw the bitmap on itself to brighten it
                                            overlayCanvas.drawBitmap(cachedOverlayBitmap, 0, 0, paint);
                                            overlayImageView.postInvalidate();
                                            frozenImageDrawn = true;
                                        }


                                        Canvas canvas = new Canvas(cachedFrameBitmap);

                                        // Paint with a contrast boost
                                        Paint paint = new Paint();

                                        float contrast = 1.3f;   // 1 = normal, > 1 = more contrast

                                        ColorMatrix cm = new ColorMatrix(new float[]{
                                                contrast, 0, 0, 0, 0,
                                                0, contrast, 0, 0, 0,
                                                0, 0, contrast, 0, 0,
                                                0, 0, 0, 1, 0
                                        });

                                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

                                        paint.setColorFilter(filter);

                                        // Redraw the bitmap on itself to brighten it
                                        canvas.drawBitmap(cachedFrameBitmap, 0, 0, paint);
                                        overlayImageView.postInvalidate();
                                        frozenImageDrawn = true;


                                    }


                                    cameraManager.getCameraParams();

                                    if(currentZoom != 1.0f)
                                        cameraManager.setInitialZoom(currentZoom);

                                    arDecodeListener.resume();

                                    startScanning(resultCallbackRef.get());

                                    freezeRequested = false;
                                    frozen = false;
                                    arEnabled = false;

                                    return true;
                                }


                                return true;


                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                float x = e.getX();
                                float y = e.getY();

                                // A single tap selects regardless of arEnabled.
                                selectLocationAt(x, y);
                                handleTouchSelection(x, y);

                                return true;
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event goes to the detector; its return value decides whether the touch
                    // is consumed.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        } else {
            Log.e("FrozenImage", "❌ Frozen frame is null.");
        }


    }

}
