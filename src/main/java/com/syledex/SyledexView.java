package com.syledex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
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
import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDToneGenerator;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SyledexView is a custom view for scanning barcodes and QR codes using the device's camera.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    /**
     * Immutable record of one decode: when it happened and how long it took, both in milliseconds.
     */
    public static class DecodeEntry {
        public final long timestampMs;
        public final long decodeTimeMs;
        public DecodeEntry(long t, long dt) { timestampMs = t; decodeTimeMs = dt; }
    }

    private static final String logTag = SyledexView.class.getSimpleName();
    private static ImageView overlayImageView;
    private int lastMeasuredHeight;
    private int viewOffsetY;
    private Bitmap previewBitmap;
    private Bitmap scaledBitmap;
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<SyledexPreviewFramesCallback> previewFrameCallbackRef;
    private Syledex.BKImage lastImage;
    private SoftReference<SyledexPerformanceCallback> performanceCallback;
    private SoftReference<CameraCallback> cameraCallbackRef;
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private Syledex.BKImage frozenImage;
    private Handler mainHandler;
    private FrameProcessor frameProcessor;
    private BKImageDecodeListener asyncDecodeListener;
    private BKDResultListener resultListener;
    private ArrayList<DateStringPair<Date, String>> decodeTimeline;
    Syledex.BKImage lastImage2;
    /**
     * Scanner statistics
     */
    private BarcodeScannerStats scannerStats;
    Syledex.BKImage previousImage;
    public SyledexConfig config;
    private ViewGroup layoutContainer;
    private CameraParamsProvider previewContainer;
    private Runnable pendingAction;
    private BKDOverlayManager overlayManager;
    private SyledexState syledexState;
    private Runnable delayedAction;
    private byte[] frameData;
    private int frameWidth;
    private boolean soundEnabled;
    private int frameDisplayWidth;
    private boolean vibrationEnabled;
    private int cameraOrientation;
    /**
     * Tone generator
     */
    private BKDToneGenerator toneGenerator;
    private int imageHeight;
    private Vibrator vibrator;
    private ImageButton closeButton;
    private int lastViewWidth;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    private int viewOffsetX;
    private BKDCameraManager cameraManager;
    private int viewHeight;
    private int lastMeasuredWidth;
    private int frameCount = 0;
    private int fpsCounter = 0;
    Bitmap cachedBitmap = null;
    Bitmap annotatedBitmap = null;
    private final PowerSaver cacheHolder = new PowerSaver();
    private float currentScale = 0.0F;
    /**
     * Guarded by its own monitor, which is also used when it is cleared together with
     * spentMsInLastSecond.
     */
    public final Deque<DecodeEntry> decodeHistory = new LinkedList<>();
    public long spentMsInLastSecond = 0L;
    private boolean frozenImageDrawn = false;
    public long totalOCRTime = 0;
    public long totalBarcodeTime = 0;
    public long pendingOCRTime = 0;
    public long pendingBarcodeTime = 0;
    private int frameIndex = 0;
    private boolean cameraOpen = false;
    private boolean isPaused = false;
    private boolean decodeRequested = false;
    /**
     * A single worker thread, so submitted decodes run one at a time in submission order.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private boolean firstFrame = true;
    private long lastDecodeTime = 0;
    private final Set<String> cachedTexts = new HashSet<>();
    private boolean callbackEnabled = false;
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapPool = new ArrayList<>();
    private final AtomicBoolean emitted = new AtomicBoolean(false);
    /**
     * volatile so a newly assigned array is seen by other threads. The elements themselves are not
     * covered.
     */
    private volatile Syledex.Result[] currentResults = new Syledex.Result[0];
    private final Set<String> emittedBarcodes = new HashSet<>();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private boolean scanningEnabled = true;
    private float scaleFactor = 1.0F;
    private boolean freezeRequested = false;
    private boolean resultsEmitted = false;
    private boolean queuedFlashState = false;
    private final Map<String, Syledex.BKLocation> locationsByCode = new HashMap<>();
    private final Set<String> activeCodes = new HashSet<>();
    private int frameCounter = 0;
    private SyledexARMode arMode = null;
    private int retryCount = 0;
    private int frameCount2 = 0;
    private int processedFrames = 0;
    private boolean resultsPending = false;
    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> filteredResults = new ArrayList<>();
    private List<Syledex.Result> removedResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> newResults = new ArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> ocrHistory = new ArrayList<>();
    private List<BarcodeCacheEntry> barcodeHistory = new ArrayList<>();
    private List<BarcodeCacheEntry> expiredEntries = new ArrayList<>();
    private List<Syledex.Result> lastBatch = new ArrayList<>();
    List<Syledex.BKLocation> detectedLocations = new ArrayList<>();
    private Syledex.Result[] latestResults = new Syledex.Result[0];
    private boolean surfaceCreated = false;
    private boolean previewStarted = false;
    private boolean scanningActive = false;
    private boolean arOverlayVisible = false;
    private boolean resultsFrozen = false;
    private List<Syledex.Result[]> resultsQueue = new CopyOnWriteArrayList<>();
    private ArrayList<Syledex.Result[]> resultsBuffer = new ArrayList<>();
    private long lastResultTime = 0L;
    private int resultCount = 0;
    private final AtomicInteger activeTasks = new AtomicInteger(0);
    private boolean zoomSupported = false;
    private float zoomFactor = 1.0F;
    private Drawable iconDrawable = null;
    private Drawable altIconDrawable = null;
    private boolean flashEnabled = false;
    private Drawable flashOnDrawable = null;
    private Drawable flashOffDrawable = null;
    private final int flashOnIconRes = R.drawable.outline_flash_on_24;
    private final int flashOffIconRes = R.drawable.outline_flash_off_24;
    private Bitmap frozenBitmap = null;
    private Bitmap overlayBitmap = null;
    private Bitmap croppedBitmap = null;
    private Bitmap resultBitmap = null;
    public final AtomicBoolean isDecoding = new AtomicBoolean(false);
    List<Syledex.Result> arResults = new ArrayList<>();
    private Integer buttonTintColor = null;
    private Integer flashButtonState = null;
    private Boolean resultPending = Boolean.FALSE;
    private Syledex.Result[] queuedResults = null;
    private Syledex.BKImage pendingImage = null;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private boolean delayPending = false;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private long lastFrameTime = 0L;
    private long lastCallbackTime = 0L;
    private boolean closeButtonEnabled = false;
    private boolean flashAvailable = false;
    private boolean buttonsShown = false;
    private final List<Syledex.Result> trackedResults = new CopyOnWriteArrayList<>();
    /**
     * A concurrent set, so it can be read and updated from different threads without extra
     * locking.
     */
    private final Set<String> reportedCodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Re-applies the camera orientation when the view's size changes
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            Rect newRect = new Rect(left, top, right, bottom);
            // Ignores the first layout pass, when the old bounds are still 0x0, and any pass where
            // the size did not change. Only a real resize of an already laid-out view re-applies
            // the orientation.
            if (cameraManager != null && oldRect.width() > 0 && oldRect.height() > 0
                    && (oldRect.height() != newRect.height() || oldRect.width() != newRect.width())) {
                // The preview is asked to lay out again before the camera orientation is updated
                // and the change is applied to the overlay.
                previewContainer.getView().requestLayout();
                cameraManager.updateCameraOrientation();
                applyOrientationChange(true);
                SyledexLog.i(logTag, "Orientation is changed");
            }
        }
    };
    private boolean frontCamera;

    /**
     * The camera choice is stored before init(...) runs.
     */
    public SyledexView(Context context, boolean frontCamera) {
        super(context);
        this.frontCamera = frontCamera;
        init(context, null);
    }

    /**
     * Returns the Surface.ROTATION_* constant, or 0 when the view is not attached to a display.
     */
    private int getDisplayRotation() {
        Display display = getDisplay();
        if (display != null) {
            return display.getRotation();
        }
        return 0;
    }

    private int getDisplayRotationDegrees() {
        Display display = getDisplay();
        return rotationToDegrees(display != null ? display.getRotation() : 0);
    }

    /**
     * Each attribute is read on its own, so a bad value for one falls back to its default without
     * affecting the other.
     */
    private void setAttributeValuesOrDefault(AttributeSet set) {
        if (set != null) {
            TypedArray array = getContext().getTheme().obtainStyledAttributes(set, R.styleable.SyledexView, 0, 0);
            try {
                setZoomFactor(array.getFloat(R.styleable.SyledexView_zoomFactor, 1.0F));
            } catch (RuntimeException e) {
                setZoomFactor(1.0F);
                SyledexLog.d(logTag, "ZoomFactor attribute: " + e.getLocalizedMessage());
            }
            try {
                setFlashEnabled(array.getBoolean(R.styleable.SyledexView_flashEnabled, false));
            } catch (RuntimeException e) {
                setFlashEnabled(false);
                SyledexLog.d(logTag, "FlashEnabled attribute: " + e.getLocalizedMessage());
            }
            // Recycling returns the TypedArray to the framework pool, so it must not be used after
            // this point.
            if (array != null) {
                array.recycle();
            }
            return;
        }
        // Without XML attributes the view starts at zoom 1.0 with the flash off.
        setZoomFactor(1.0F);
        setFlashEnabled(false);
    }

    private void setPowerSavingLevel(int level) {
        cacheHolder.setLevel(level);
        cacheHolder.apply();
        // Any power-saving level above 0 limits decoding to a single thread. Level 0 re-applies
        // the limit SyledexConfig currently reports.
        if (level > 0) {
            SyledexConfig.SetThreadsLimit(1);
        } else {
            SyledexConfig.SetThreadsLimit(SyledexConfig.GetThreadsLimit());
        }
        // Errors from changing the frame rate are swallowed, so the level and thread limit still
        // take effect when the camera rejects the new rate.
        try {
            BKDCameraManager cameraManager = this.cameraManager;
            if (cameraManager != null) {
                cameraManager.setRequestedFps(cacheHolder.getProfile().cameraFps);
            }
        } catch (Throwable ignored) {
            // Camera may not accept a new frame rate right now
        }
    }

    /**
     * Captures the current frame as a bitmap and passes it to the result callback.
     */
    public void captureImage() {
        // Returns without a callback until a frame with positive dimensions has been stored.
        if (frameData == null || frameWidth <= 0 || frameDisplayWidth <= 0) return;
        Display display = getDisplay();
        // A detached view has no Display, so rotation is treated as 0 degrees.
        int degrees = rotationToDegrees(display != null ? display.getRotation() : 0);
        lastImage2 = new Syledex.BKImage(frameData, frameWidth, frameDisplayWidth);
        int previewWidth = getWidth();
        int previewHeight = getHeight();
        // The callback receives an empty result array together with the overlay bitmap, not a
        // decode result.
        Syledex.Result[] results = new Syledex.Result[0];
        annotatedBitmap = BarcodeBitmaps.createRotatedOverlay(
                lastImage2, degrees,
                previewWidth, previewHeight, previewContainer.getView().getMeasuredWidth(), previewContainer.getView().getMeasuredHeight(), null, config.getLocationLineColor(), config.getLocationLineWidth()
        );
        // A SoftReference can be cleared under memory pressure, so the callback passed here may be
        // null.
        BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results, null, annotatedBitmap);
    }

    public void addImage(Bitmap bitmap, String imageName, Syledex.BKImageDescriptor[] images, Syledex.Result[] results) {
        if (bitmap != null) {
            Syledex.BKImageDescriptor bkImageDescriptor = new Syledex.BKImageDescriptor(bitmap, imageName);
            Syledex.BKImageDescriptor[] updatedImages = addImageDescriptor(images, bkImageDescriptor);
            // Requires a non-empty results array. Only the first result gets the extended image
            // list.
            results[0].images = updatedImages;
        } else {
            Log.e("ImageError", "Attempted to add a null image with name: " + imageName);
        }
    }


    /**
     * Returns a new array one element longer, with the descriptor last, and leaves the input
     * untouched. A null input counts as empty, so the result then has length 1.
     */
    public Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] images, Syledex.BKImageDescriptor bkImageDescriptor) {
        if (images == null) {
            images = new Syledex.BKImageDescriptor[0];
        }
        Syledex.BKImageDescriptor[] newArray = new Syledex.BKImageDescriptor[images.length + 1];
        System.arraycopy(images, 0, newArray, 0, images.length);
        newArray[images.length] = bkImageDescriptor;
        images = newArray;
        return images;
    }

    /**
     * Clears the decode history used by Power Saving mode and resets the decoding flag.
     */
    public void clearAllResultsForPowerSavingMode() {
        // The history and its per-second total are reset together under the deque's lock. The
        // decoding flag is cleared after the lock is released.
        synchronized (decodeHistory) {
            decodeHistory.clear();
            spentMsInLastSecond = 0L;
        }
        isDecoding.set(false);
    }

    /**
     * Configures the appearance and behavior of the close button.
     *
     * @param visible        Whether the close button is enabled.
     * @param positionXY     [x, y] position from top-left corner.
     * @param size           Size of the button icon.
     * @param tintColor      Tint color of the icon. If null, uses default tint.
     * @param backgroundColor Background color of the button. If null, uses transparent.
     * @param cornerRadius   Corner radius in dp.
     * @param padding        Padding in dp.
     */
    public void configureCloseButton(boolean visible,
                                     float[] positionXY,
                                     float size,
                                     Integer tintColor,
                                     Integer backgroundColor,
                                     float cornerRadius,
                                     float padding,
                                     boolean useCustomIcon,
                                     Bitmap customIconBitmap,Runnable onClick) {

        // A missing or too-short position leaves the button uncreated or unchanged.
        if (positionXY == null || positionXY.length < 2) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        // Pixel size is the icon size scaled by 1.02 plus padding on both sides, each part
        // truncated separately. For example, size 24, padding 4 and density 3.0 give (int)73.44 +
        // 2*12 = 97 px.
        int buttonSize = (int)((size*1.02) * density) + (2*(int) (padding * density));
        int radiusPx = (int) (cornerRadius * density);
        int paddingPx = (int) (padding * density);

        // The dp value is cut to a whole number before it is scaled, so 10.7 dp at density 2.0
        // gives 20 px, not 21. Negative positions become 0.
        int marginX = Math.max(0, (int) ((int) positionXY[0] * density));
        int marginY = Math.max(0, (int) ((int) positionXY[1] * density));

        closeButtonEnabled = visible;

        // The button is created and its click listener bound only on the first call. Later calls
        // restyle it, but the onClick from the first call is the one that keeps running.
        if (closeButton == null) {
            closeButton = new ImageButton(getContext());
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setAdjustViewBounds(true);
            closeButton.setOnClickListener(v -> {
                // Scanning stops before the caller's handler runs, so the handler sees the scanner
                // already stopped.
                stopScanning();
                if (onClick != null)
                    onClick.run();
            });
            addView(closeButton);
        }

        // Icon and background
        Drawable icon;
        int defaultTintColor = Color.WHITE;

        if (useCustomIcon) {
            // Determine icon source: user-provided bitmap or R.drawable.outline_close_24
            if (customIconBitmap != null) {
                icon = new BitmapDrawable(getContext().getResources(), customIconBitmap);

                // Apply tint if valid
                if (tintColor != null) {
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other drawables loaded from the same resource.
                    icon = icon.mutate();
                    icon.setTint(tintColor);
                } else {
                    // Without a tint, the custom bitmap is shown in its own colours.
                    icon.clearColorFilter(); // Leave as-is
                }
            } else {
                // User chose custom icon but didn't provide bitmap -> use default close icon
                icon = ContextCompat.getDrawable(getContext(), R.drawable.outline_close_24);
                int tint = (tintColor != null) ? tintColor : defaultTintColor;
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setTint(tint);
                }
            }
        } else {
            // useCustomIcon == false -> use default close icon with tint if provided
            icon = ContextCompat.getDrawable(getContext(), R.drawable.outline_close_24);
            int tint = (tintColor != null) ? tintColor : defaultTintColor;
            if (icon != null) {
                icon = icon.mutate();
                icon.setTint(tint);
            }
        }

        if (icon != null) {
            closeButton.setImageDrawable(icon);
        }

        // Set background and padding
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
        bg.setCornerRadius(radiusPx);
        closeButton.setBackground(bg);
        closeButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        // Layout
        post(() -> {
            int parentWidth = getWidth();
            int parentHeight = getHeight();

            // Clamp margins to fit inside parent
            int maxX = Math.max(0, parentWidth - buttonSize);
            int maxY = Math.max(0, parentHeight - buttonSize);

            int adjustedMarginX = Math.min(marginX, maxX);
            int adjustedMarginY = Math.min(marginY, maxY);

            LayoutParams params;
            // Reuses existing RelativeLayout params so rules set earlier are kept. Otherwise it
            // starts fresh at the button size.
            if (closeButton.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) closeButton.getLayoutParams();
            } else {
                params = new LayoutParams(buttonSize, buttonSize);
            }

            params.width = buttonSize;
            params.height = buttonSize;
            // Anchored to the top-left corner so the margins act as x/y offsets from that corner.
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_LEFT);

            params.setMargins(adjustedMarginX, adjustedMarginY, 0, 0);
            closeButton.setLayoutParams(params);
        });
        // Always left invisible here, even when visible is true. The requested state is only
        // recorded in closeButtonEnabled.
        closeButton.setVisibility(INVISIBLE);
    }

    /**
     * Configures the appearance and behavior of the flash button.
     *
     * @param visible          Whether the flash button is enabled
     * @param positionXY       [x, y] position from top-left corner in dp
     * @param size             Size of the button icon
     * @param tintColor        Tint color of the icon. If null, built-in icons use white
     * @param backgroundColor  Background color of the button. If null, uses transparent
     * @param cornerRadius     Corner radius in dp
     * @param padding          Padding in dp
     * @param useCustomIcons   If true, uses custom icons; otherwise, uses built-in flash icons
     * @param customOnIcon     Bitmap for flash on state
     * @param customOffIcon    Bitmap for flash off state
     */
    public void configureFlashButton(boolean visible,
                                     float[] positionXY,
                                     float size,
                                     Integer tintColor,
                                     Integer backgroundColor,
                                     float cornerRadius,
                                     float padding,
                                     boolean useCustomIcons,
                                     Bitmap customOnIcon,
                                     Bitmap customOffIcon) {

        // A missing or too-short position leaves the button uncreated or unchanged.
        if (positionXY == null || positionXY.length < 2) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        int buttonSize = (int)((size*1.02) * density) + (2*(int)(padding * density));
        int radiusPx = (int) (cornerRadius * density);
        int paddingPx = (int) (padding * density);

        int marginX = Math.max(0, (int) ((int) positionXY[0] * density));
        int marginY = Math.max(0, (int) ((int) positionXY[1] * density));

        // The tint is kept so later icon updates can apply the same colour.
        flashButtonState=tintColor;
        flashAvailable = visible;

        if (flashButton == null) {
            flashButton = new ImageButton(getContext());
            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flashButton.setAdjustViewBounds(true);

            // Bound only on the first call, so this listener keeps the tintColor passed the first
            // time, whatever later calls pass.
            flashButton.setOnClickListener(v -> {
                // The state flips first, then the icon is swapped to match it before the camera
                // flash is changed.
                flashEnabled = !flashEnabled;
                updateFlashIcon(flashEnabled,tintColor);
                setFlashEnabled(flashEnabled);
            });

            addView(flashButton);
        }

        // Default tint color if none provided
        int defaultTintColor = Color.WHITE;

        Drawable onDrawable;
        Drawable offDrawable;

        // Each state falls back to its built-in icon, tinted white by default, when its own bitmap
        // is missing.
        if (useCustomIcons) {
            // Use custom bitmap for ON state if available
            if (customOnIcon != null) {
                onDrawable = new BitmapDrawable(getContext().getResources(), customOnIcon);
                if (tintColor != null) {
                    onDrawable = onDrawable.mutate();
                    onDrawable.setTint(tintColor);
                } else {
                    onDrawable.clearColorFilter();
                }
            } else {
                onDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_on_24);
                int tint = (tintColor != null) ? tintColor : defaultTintColor;
                if (onDrawable != null) {onDrawable = onDrawable.mutate(); onDrawable.setTint(tint);}
            }
            // Use custom bitmap for OFF state if available
            if (customOffIcon != null) {
                offDrawable = new BitmapDrawable(getContext().getResources(), customOffIcon);
                if (tintColor != null) {
                    offDrawable = offDrawable.mutate();
                    offDrawable.setTint(tintColor);
                } else {
                    offDrawable.clearColorFilter();
                }
            } else {
                offDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_off_24);
                int tint = (tintColor != null) ? tintColor : defaultTintColor;
                if (offDrawable != null) {offDrawable = offDrawable.mutate(); offDrawable.setTint(tint);}
            }
        } else {
            // Use built-in flash vector drawables
            onDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_on_24);
            offDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_off_24);
            if (onDrawable != null) {onDrawable = onDrawable.mutate(); onDrawable.setTint(tintColor != null ? tintColor : defaultTintColor);}
            if (offDrawable != null) {offDrawable = offDrawable.mutate(); offDrawable.setTint(tintColor != null ? tintColor : defaultTintColor);}
        }


        this.flashOnDrawable = onDrawable;
        this.flashOffDrawable = offDrawable;

        // Re-applies the icon for the current flash state, because the on/off drawables may have
        // just been replaced.
        updateFlashIcon(flashEnabled,tintColor);

        // Background
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        if (backgroundColor != null) bg.setColor(backgroundColor);
        else bg.setColor(Color.TRANSPARENT);
        bg.setCornerRadius(radiusPx);
        flashButton.setBackground(bg);
        flashButton.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        // Layout
        post(() -> {
            int parentWidth = getWidth();
            int parentHeight = getHeight();

            int maxX = Math.max(0, parentWidth - buttonSize);
            int maxY = Math.max(0, parentHeight - buttonSize);

            int adjustedMarginX = Math.min(marginX, maxX);
            int adjustedMarginY = Math.min(marginY, maxY);

            LayoutParams params;
            if (flashButton.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) flashButton.getLayoutParams();
            } else {
                params = new LayoutParams(buttonSize, buttonSize);
            }

            params.width = buttonSize;
            params.height = buttonSize;
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_LEFT);

            params.setMargins(adjustedMarginX, adjustedMarginY, 0, 0);
            flashButton.setLayoutParams(params);
        });
        // Always left invisible here, even when visible is true. The requested state is only
        // recorded in flashAvailable.
        flashButton.setVisibility(INVISIBLE);
    }
}
