package com.syledex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexRoiCenterMark;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDAnimationListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A view that displays a live camera preview and allows for barcode scanning.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    // Reference to the provider that owns the preview UI
    private CameraParamsProvider previewContainer;

    private static final String logTag = SyledexView.class.getSimpleName();

    public SyledexConfig config;

    private Handler mainHandler;

    /**
     * Tied to the main looper, so delayed work runs on the UI thread.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private Runnable delayedRunnable;

    private BarcodeScannerStats scannerStats;

    private ArrayList<DateStringPair<Date, String>> decodeTimeline;
    private int frameCount2 = 0;

    private int frameDisplayWidth;
    private int fpsCounter;

    Syledex.BKImage previousImage;
    Syledex.BKImage lastImage2;

    /**
     * Volatile and starting as an empty array, so readers on other threads see either no results
     * or a complete array.
     */
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];
    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();

    /**
     * Draws the ROI and result location overlays on the preview.
     */
    private BKDOverlayManager overlayManager;

    private Runnable pendingAction;

    private int viewOffsetX = 0;
    private int viewHeight = 0;

    /**
     * Unboxed in updateRoiOverlay, so it must never hold null.
     */
    private Boolean flashOn = Boolean.FALSE;

    /**
     * Held softly, so this view does not keep the frame callback alive on its own.
     */
    private SoftReference<SyledexPreviewFramesCallback> previewFrameCallbackRef;
    private boolean forceLegacyCamera;

    /**
     * Creates a new instance of the SyledexView.
     *
     * @param context The context the SyledexView is running in.
     */
    public SyledexView(Context context) {
        // All constructors chain to the three-argument one, so attribute reading and initView run
        // exactly once.
        this(context, null);
    }

    /**
     * Creates a new instance of the SyledexView.
     *
     * @param context The context the SyledexView is running in.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public SyledexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance of the SyledexView.
     *
     * @param context      The context the SyledexView is running in.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public SyledexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The TypedArray is recycled in finally even when reading fails. A RuntimeException falls
        // back to false, and forceLegacyCamera is set before initView runs.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);
        try {
            forceLegacyCamera = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
        } catch (RuntimeException e) {
            forceLegacyCamera = false;
            SyledexLog.d(logTag, "forceLegacyCameraEnabled attribute: " + e.getLocalizedMessage());
        } finally {
            a.recycle();
        }

        initView(context, attrs);
    }

    /**
     * Copies a BarcodeCacheEntry from the original entry.
     * @param original The original cache entry to copy.
     * @return A new BarcodeCacheEntry with copied data.
     */
    private BarcodeCacheEntry copyCacheEntry(BarcodeCacheEntry original) {
        // Scalar and reference fields are copied as they are. Both locations are rebuilt point by
        // point, so later edits to the original's points never show up in the copy.
        BarcodeCacheEntry copy = new BarcodeCacheEntry();
        copy.textualData = original.textualData;
        copy.isSelected = original.isSelected;
        copy.isVisible = original.isVisible;
        copy.barcodeType = original.barcodeType;
        copy.lastDetectedTime = original.lastDetectedTime;
        copy.progress = original.progress;


        // Deep copy of the Syledex.BKLocation object
        if (original.currentLocation != null && original.currentLocation.points != null) {
            copy.currentLocation = new Syledex.BKLocation();
            copy.currentLocation.points = new Syledex.BKPoint[original.currentLocation.points.length];
            // Copy the points array
            for (int i = 0; i < original.currentLocation.points.length; i++) {
                Syledex.BKPoint originalPoint = original.currentLocation.points[i];
                copy.currentLocation.points[i] = new Syledex.BKPoint(originalPoint.x, originalPoint.y);
            }
        } else {
            // A location whose points array is null becomes null in the copy, not an empty
            // location.
            copy.currentLocation = null;
        }

        // Deep copy of the targetLocation object
        if (original.targetLocation != null && original.targetLocation.points != null) {
            copy.targetLocation = new Syledex.BKLocation();
            copy.targetLocation.points = new Syledex.BKPoint[original.targetLocation.points.length];
            for (int i = 0; i < original.targetLocation.points.length; i++) {
                Syledex.BKPoint originalPoint = original.targetLocation.points[i];
                copy.targetLocation.points[i] = new Syledex.BKPoint(originalPoint.x, originalPoint.y);
            }
        } else {
            copy.targetLocation = null;
        }
        return copy;
    }

    /**
     * Crops a bitmap using location points from the scanned data.
     * @param originalBitmap The original bitmap to crop.
     * @param points The array of points defining the crop area.
     * @param orientation Unused.
     * @param deskew Unused.
     * @return The cropped bitmap, or null if an error occurs.
     */
    private Bitmap cropBitmapToPoints(Bitmap originalBitmap, Syledex.BKPoint[] points, Integer orientation, Boolean deskew){
        // Null input and zero-sized bitmaps are rejected before the warp. Other exceptions from
        // the warp are not caught here.
        if (originalBitmap == null || points == null || originalBitmap.getWidth() <= 0 || originalBitmap.getHeight() <= 0) {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
            return null;
        }
        try {
            Display display = getDisplay();
            if (display != null) {
                display.getRotation();
            }
            // The orientation and deskew arguments never reach this call; it always passes fixed
            // zeros and false.
            return Syledex.BKImageUtils.warpBitmapFromLocationPoints(
                    originalBitmap, points, 0, 0, 0f, 0, 0f, false);
        } catch (IllegalArgumentException e) {
            Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Helper to process and add a result image based on location data.
     *
     * @param sourceBitmap The source bitmap to crop from.
     * @param result       The result metadata.
     * @param locationKey  The key to get location data from result extras.
     * @param imageName    The name identifier for the image.
     * @param deskew       Passed on to cropBitmapToPoints.
     */
    private void addResultImage(Bitmap sourceBitmap,
                                Syledex.Result result,
                                String locationKey,
                                String imageName,
                                Boolean deskew) {
        try {
            Syledex.BKLocation location = result.getLocationFromExtras(locationKey);
            // Only the "main" key falls back to result.location. Any other key without an extras
            // location adds no image.
            if (location == null && "main".equals(locationKey)) {
                location = result.location;
            }

            if (location != null && location.points != null) {
                Bitmap croppedBitmap = cropBitmapToPoints(
                        sourceBitmap,
                        location.points,
                        0,
                        deskew
                );
                // croppedBitmap is null whenever cropBitmapToPoints rejects its input or the warp
                // throws IllegalArgumentException.
                addImage(croppedBitmap, imageName, result.images, new Syledex.Result[]{result});
            }
        } catch (Exception e) {
            Log.e("ImageProcessingError", "Error processing " + imageName + " image: " + e.getMessage());
        }
    }

    /**
     * Drops results seen within the duplicate threshold and dispatches the rest.
     * When AR mode is off and duplicate locations are not shown, the result
     * locations are drawn with the supplied BKDAnimationListener.
     */
    private void processScanResults(Syledex.Result[] allResults,
                                    Syledex.BKLocation[] uniqueLocations,
                                    Syledex.BKImage image,
                                    Syledex.BKLocation[] allLocationsForLines,
                                    BKDAnimationListener boxPoolManager) {
        // Results seen again within the duplicate threshold, according to decodeTimeline, are
        // dropped. When nothing is left, there is no beep, no vibration, no callback and no
        // drawing.
        Syledex.Result[] results = BarcodeBitmaps.filterRecentResults(
                decodeTimeline,
                allResults,
                config.getThresholdBetweenDuplicatesScans()
        );

        if (results.length > 0) {
            playBeepOnSuccess();
            vibrateOnSuccess();

            dispatchResultCallback(results,uniqueLocations,image);

            // Draws allLocationsForLines, not only the locations of results that passed the
            // filter. It uses the image size as the source size, with viewOffsetX and viewHeight
            // mapping it onto the view.
            if (config.arConfig.arMode == SyledexARMode.OFF && !config.getShowDuplicatesLocations()) {
                overlayManager.drawResultsLocations(image.width, image.height, viewOffsetX, viewHeight,
                        allLocationsForLines,
                        config.getLocationLineColor(),
                        config.getLocationLineWidth(),boxPoolManager);
            }
        }
    }

    /**
     * Hands each preview frame to the registered callback on the main thread through mainHandler.
     * Once the callback receives the camera Image, closing it is up to the callback; on every path
     * where no callback takes it, this method closes it here.
     */
    void dispatchPreviewFrame(final byte[] yuvBytes, final int width, final int height, final int orientation, final Image cameraImage) {
        if (previewFrameCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The soft reference is read when the posted task runs, not when it is posted.
                    // A target cleared in between still gets its Image closed in the else branch.
                    SyledexPreviewFramesCallback target = previewFrameCallbackRef.get();
                    if (target != null) {
                        target.previewFrameReceived(yuvBytes, width, height, orientation, cameraImage);
                    } else if (cameraImage != null) {
                        cameraImage.close();
                    }
                }
            });
        } else if (cameraImage != null) {
            cameraImage.close();
        }
    }

    /**
     * Updates the ROI overlay position and size.
     * This method checks if the current ROI configuration has changed and updates the overlay accordingly.
     *
     * @param dispatchCallback Passed on to the config when updating the region of interest.
     */
    private void updateRoiOverlay(boolean dispatchCallback) {
        Display display = getDisplay();
        if (display == null || config == null)
            return;

        int cWidth = previewContainer.getView().getMeasuredWidth();
        int cHeight = previewContainer.getView().getMeasuredHeight();
        SyledexRoiCenterMark centerMark = config.getRoiCenterMark();
        // Any center mark other than NONE switches to center-only scanning. The decoder option is
        // written as 1 or 0 on every call, even when nothing is drawn.
        boolean centerOnly = centerMark != SyledexRoiCenterMark.NONE;
        boolean isRoiVisible = config.isRegionOfInterestVisible();
        // A line color equal to the default ROI fill color makes the center-mark overlay filled.
        boolean isDefaultRoiColor = config.getRoiLineColor() == DefaultValues.DEFAULT_ROI_FILL_COLOR;

        config.getRegionOfInterest();


        // With the ROI hidden, line color, line width and background become zero. These values
        // feed only the center-mark overlay, which can still be drawn while the ROI is hidden.
        int desiredLineColor = isRoiVisible ? config.getRoiLineColor() : 0;
        float desiredLineWidth = isRoiVisible ? config.getRoiLineWidth() : 0f;
        int desiredBgColor = isRoiVisible ? config.getRoiOverlayBackgroundColor() : 0;

        // Takes the display rotation, this view's size and the preview container's measured size.
        // It returns whether the region of interest changed.
        boolean roiChanged = config.updateRegionOfInterest(dispatchCallback, display.getRotation(), getWidth(), getHeight(), cWidth, cHeight);

        Syledex.SetCustomOption(config.getDecoderConfig(), "center_only_scan", centerOnly ? 1 : 0);

        // Both branches make the same calls. The only difference is the animate flag, which is
        // false while the flash is on.
        if (flashOn) {
            if (isRoiVisible || centerOnly) {
                // Animate on change
                if (roiChanged || isRoiConfigChanged(config) || centerOnly) {
                    if (centerOnly) {
                        boolean isFilledOverlay = isDefaultRoiColor;
                        overlayManager.updateCenterPointCircleROIOverlay(
                                config.getRegionOfInterest(), centerMark,
                                desiredLineColor, desiredLineWidth, desiredBgColor,
                                0f, config.getRoiLineColor(),
                                config.getScanningIndicatorWidth(),
                                config.getScanningIndicatorAnimation(),
                                false, // No animation if flash is on
                                config.isScanningIndicatorAlwaysVisible(),
                                isFilledOverlay);
                    } else {
                        overlayManager.updateROIOverlay(config.getRegionOfInterest(),
                                config.getRoiLineColor(),
                                config.getRoiLineWidth(),
                                config.getRoiOverlayBackgroundColor(),
                                0f,
                                Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                                config.getScanningIndicatorColor(),
                                config.getScanningIndicatorWidth(),
                                config.getScanningIndicatorAnimation(),
                                false, // No animation if flash is on
                                config.isScanningIndicatorAlwaysVisible()
                            );
                    }
                }
            }
        } else {
            if (isRoiVisible || centerOnly) {
                // Animate on change
                if (roiChanged || isRoiConfigChanged(config) || centerOnly) {
                    if (centerOnly) {
                        boolean isFilledOverlay = isDefaultRoiColor;
                        overlayManager.updateCenterPointCircleROIOverlay(
                                config.getRegionOfInterest(), centerMark,
                                desiredLineColor, desiredLineWidth, desiredBgColor,
                                0f, config.getRoiLineColor(),
                                config.getScanningIndicatorWidth(),
                                config.getScanningIndicatorAnimation(),
                                true,
                                config.isScanningIndicatorAlwaysVisible(),
                                isFilledOverlay);
                    } else {
                        overlayManager.updateROIOverlay(config.getRegionOfInterest(),
                                config.getRoiLineColor(),
                                config.getRoiLineWidth(),
                                config.getRoiOverlayBackgroundColor(),
                                0f,
                                Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                                config.getScanningIndicatorColor(),
                                config.getScanningIndicatorWidth(),
                                config.getScanningIndicatorAnimation(),
                                true,
                                config.isScanningIndicatorAlwaysVisible());
                    }
                }
            }
        }

        // Add overlay if visible or need to remove
        if (!isRoiVisible && !centerOnly) {
            overlayManager.removeROIOverlay();
        } else{
            if (centerOnly) {
                boolean isFilledOverlay = isDefaultRoiColor;
                overlayManager.addCenterPointCircleROIOverlay(
                        config.getRegionOfInterest(),
                        centerMark,
                        desiredLineColor,
                        desiredLineWidth,
                        desiredBgColor,
                        0f, // No rotation
                        config.getRoiLineColor(),
                        config.getScanningIndicatorWidth(),
                        config.getScanningIndicatorAnimation(),
                        true,
                        config.isScanningIndicatorAlwaysVisible(),
                        isFilledOverlay);
            } else {
                overlayManager.addROIOverlay(config.getRegionOfInterest(),
                        config.getRoiLineColor(),
                        config.getRoiLineWidth(),
                        config.getRoiOverlayBackgroundColor(),
                        0f, // No rotation
                        Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                        config.getScanningIndicatorColor(),
                        config.getScanningIndicatorWidth(),
                        config.getScanningIndicatorAnimation(),
                        true, // Animate on add
                        config.isScanningIndicatorAlwaysVisible());
            }
        }
    }

    private boolean isRoiConfigChanged(SyledexConfig config) {
        // Compares the config against the values the overlay currently draws with. Line width is
        // compared with exact float equality.
        return config.getRoiLineColor() != overlayManager.getROIActiveLineColor() ||
                config.getRoiLineWidth() != overlayManager.getROIActiveLineWidth() ||
                config.getRoiOverlayBackgroundColor() != overlayManager.getROIActiveOverlayBackgroundColor();
    }

    /**
     * Any value other than the three rotations handled maps to 0 degrees.
     */
    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:  return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default:                   return 0;
        }
    }

    // --- Simple data structure for decode history entry ---
    public static class DecodeEntry {
        /** Timestamp in milliseconds. */
        public final long timestampMs;
        /** Decode time in milliseconds. */
        public final long decodeTimeMs;

        /**
         * Both values are final, so an entry never changes after creation.
         */
        public DecodeEntry(long timestampMs, long decodeTimeMs) {
            this.timestampMs = timestampMs;
            this.decodeTimeMs = decodeTimeMs;
        }
    }
}
