package com.syledex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.BKLocation;
import com.syledex.Syledex.Result;
import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.cameramanager.BKDCameraUtils;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexRoiCenterMark;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;
import com.syledex.utils.BKDAnimationListener;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.function.Function;

/**
 * Camera preview view that receives frames, chooses a decoder listener per frame, keeps AR and
 * result state, and hosts the zoom button. It acts as its own surface and camera callback.
 * <p>
 * Scanner view that combines the camera preview, the AR overlay and tap or double-tap selection of
 * decoded barcodes. Most fields are written on the main thread, but results arrive through the
 * frame callbacks, so list fields that are read while results are updated use copy-on-write or
 * concurrent collections.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {



    // --- Simple data structure for decode history entry ---
    public static class DecodeEntry {
        /** Timestamp in milliseconds. */
        public final long timestampMs;
        /** Decode time in milliseconds. */
        public final long decodeTimeMs;

        /**
         * Built from a frame's timestamp and its decode duration. previewFrameReceived polls
         * entries from the head of decodeHistory once timestampMs falls before now minus 1000 ms
         * and subtracts each decodeTimeMs from spentMsInLastSecond, so the running sum only covers
         * roughly the last second of decoding.
         */
        public DecodeEntry(long timestampMs, long decodeTimeMs) {
            this.timestampMs = timestampMs;
            this.decodeTimeMs = decodeTimeMs;
        }
    }

    //region Fields

    // Tag used for log output


    private static final String logTag = SyledexView.class.getSimpleName();

    /**
     * Static, so every SyledexView instance shares one frozen-frame view; captureFrozenFrame
     * replaces it each time it builds one.
     */
    private static ImageView overlayImageView;

    /**
     * On an unfrozen capture, lastViewWidth and lastRotation receive this view's width and height,
     * and lastMeasuredWidth receives measuredPreviewWidth, despite their names.
     */
    private int lastMeasuredHeight;
    private int viewOffsetY;
    private Bitmap previewBitmap;
    private Bitmap scaledBitmap;

    // Listeners for results, preview frames, performance and camera events



    private SoftReference<SyledexResultCallback> resultCallbackRef;

    /**
     * Checked by dispatchPreviewFrame. When it is null the frame never reaches a callback and its
     * Image is closed at once; when it is set, the referent is read later on the main thread, and
     * a referent collected in the meantime also leads to the Image being closed there.
     */
    private SoftReference<SyledexPreviewFramesCallback> previewFrameCallbackRef;
    /**
     * Frame belonging to the latest decoded batch, stored by handleDecodedResults while decoding.
     * Tap selections, selectVisibleBarcodes and buildThumbnails-style crops take session-end
     * thumbnails from it, and stopScanning and handleResults pass it along as the emitted frame,
     * so it has to be the frame the selected locations were found in.
     */
    private Syledex.BKImage lastImage;
    /**
     * Wrapped into a new BarcodeScannerStats by startScanning whenever it is set;
     * previewFrameReceived then counts frames and decodes through scannerStats until a pause,
     * freeze, stop or reset releases the stats object.
     */
    private SoftReference<SyledexPerformanceCallback> performanceCallback;
    /**
     * Receives camera failure and ready events, each posted to mainHandler. The referent is read
     * inside the posted task, so a callback collected in the meantime is simply skipped.
     */
    private SoftReference<CameraCallback> cameraCallbackRef;
    /**
     * Set only by isFlashAvailable when the camera permission is missing. After the permission
     * request returns, notifyCallbacks answers it once through notifyFlashAvailable and clears it,
     * whatever the outcome of the request.
     */
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    /**
     * Pending counterpart for getMaxZoomFactor: held until the permission request returns, then
     * answered once on the main thread by notifyMaxZoomAvailable, which clears it afterwards.
     */
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    /**
     * Live-preview tap detector, rebuilt by initGestureDetector on each startScanning when the AR
     * mode is neither OFF nor NonInteractive. The preview touch listener feeds it only in
     * InteractiveEnabled or InteractiveDisabled and only while the state is DECODING_ACTIVE, so in
     * MatchFilter it is built but never receives events.
     */
    private GestureDetector gestureDetector;
    /**
     * Pinch detector that receives every touch on the preview container, before the AR mode check
     * in the touch listener, so pinch zoom works in every AR mode; onScale itself ignores pinches
     * without a config, with pinch-to-zoom disabled, or outside an active state.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private Syledex.BKImage frozenImage;
    /**
     * Main-looper handler created in initView. Camera callbacks, preview-container visibility
     * changes, pending flash and zoom answers and preview-frame forwarding are posted through it,
     * so all of these touch views and caller code from the main thread.
     */
    private Handler mainHandler;
    /**
     * Decoder listener for frames delivered as byte arrays. previewFrameReceived sets its
     * rotation, start timestamp and the config to use right before each DecodeImageAsync call, so
     * the values it holds always belong to the most recently submitted byte frame.
     */
    private BKImageDecodeListener asyncDecodeListener;
    /**
     * Decoder listener for Image frames when neither image results nor thumbnails are requested;
     * previewFrameReceived calls setFrameData with the start time and the chosen config before
     * handing it the Image.
     */
    private BKDResultListener resultListener;

    // Timeline of decoded results for frame matching
    private ArrayList<DateStringPair<Date, String>> decodeTimeline;

    // Image belonging to the results drawn by the overlay loop
    Syledex.BKImage lastFrameImage;

    // Barcode scanner stats

    // Metrics for decode time, FPS, etc. (optional)
    /**
     * Scanner statistics
     */
    private BarcodeScannerStats scannerStats;
    /**
     * Frame recorded at the first freeze capture. Frozen redraws use it as the source image and
     * frozen-image hit tests take its width and height, so the tap handlers on the frozen view
     * depend on a capture having stored it before the view exists.
     */
    Syledex.BKImage previousImage;

    // Syledex configuration: decoder + AR/overlay settings
    public SyledexConfig config;

    // Camera preview container and UI layout references
    private ViewGroup layoutContainer;

    // Camera preview container

    // Reference to the provider that owns the preview UI
    private CameraParamsProvider previewContainer;
    /**
     * Debounce task that stops the overlay loop, posted 500 ms after each batch handled by
     * handleDecodedResults; the previous one is cancelled first, so the loop stops only after half
     * a second without a new batch. For example, batches at 0, 300 and 600 ms leave a single stop
     * at 1100 ms.
     */
    private Runnable pendingAction;

    // ROI and UI overlay manager

    /**
     * Draws the ROI and result location overlays on the preview.
     */
    private BKDOverlayManager overlayManager;
    private SyledexState syledexState;
    private Runnable delayedAction;
    /**
     * Latest frame bytes, stored by previewFrameReceived only when AR mode is not OFF, either as
     * delivered or converted from an Image to NV21. captureImage and the first freeze capture read
     * it together with frameWidth and frameDataHeight; outside AR it stays null and captureImage
     * returns immediately.
     */
    private byte[] frameData;
    private int frameWidth;
    private boolean soundEnabled;
    private int frameDataHeight;
    private boolean vibrationEnabled;
    private int frozenFrameHeight;

    // Tone feedback helper
    /**
     * Tone generator
     */
    private BKDToneGenerator toneGenerator;
    /**
     * Height of the latest non-null decoded image, paired with imageWidth. The live tap and
     * double-tap hit tests map result locations onto the view with this pair; a null image sets
     * both to 0, after which no location can map to a sensible position.
     */
    private int imageHeight = 0;
    /**
     * System vibrator fetched in initView through the application context; vibrateOnSuccess does
     * nothing while it is null.
     */
    private Vibrator vibrator;

    // UI buttons: close, zoom, flash
    private ImageButton closeButton;
    private int lastViewWidth;
    private ImageButton flashButton;
    private ImageButton zoomButton;

    /**
     * Measured width of the preview view, copied in handleDecodedResults on every batch. AR
     * drawing, live and frozen hit tests and the non-AR location lines all use it as the preview
     * size, and it stays 0 until the first batch arrives.
     */
    private int measuredPreviewWidth = 0;

    // Camera manager: provides camera parameters, zoom and flash features

    // Camera manager
    private BKDCameraManager cameraManager;
    private int measuredPreviewHeight = 0;
    private int lastMeasuredWidth;

    // ========================================
    // Performance Metrics
    // ========================================
    private int frameCount = 0;
    private int frozenFrameWidth;
    Bitmap cachedBitmap = null;
    /**
     * Last bitmap built by captureImage: the current frame rotated for the display, drawn without
     * any location lines.
     */
    Bitmap annotatedBitmap = null;

    //endregion


    //region Cache  attributes
    private final PowerSaver powerSaver = new PowerSaver();
    private float currentScale = 0.0F;
    /**
     * Sliding log of decode durations used by power saving, oldest entry first. The shown reads
     * and writes lock on the deque itself, both the trimming in previewFrameReceived and the reset
     * in clearAllResultsForPowerSavingMode, and the field is public so other code can append
     * entries.
     */
    public final Deque<DecodeEntry> decodeHistory = new LinkedList<>();
    /**
     * Running sum of decodeTimeMs over the entries in decodeHistory. previewFrameReceived compares
     * it with the power level's budgetMsPerSec; for example a 300 ms budget with 320 ms already
     * spent makes every frame skip until older entries age out of the one-second window.
     */
    public long spentMsInLastSecond = 0L;
    private boolean frozenImageDrawn = false;
    public long totalOCRTime = 0L; // total OCR decode duration (ms)
    public long totalBarcodeTime = 0L; // total barcode decode duration (ms)
    public long pendingOCRTime = 0;
    public long pendingBarcodeTime = 0;
    private int imageWidth = 0;
    /**
     * Set by startCamera when it finds the camera ready. freezeScanning, stopScanning,
     * resetScanning and the double-tap freeze close the camera when this or an active state holds,
     * and then set it back to false.
     */
    private boolean cameraOpen = false;

    // Scanning was requested while the camera was not ready yet
    private boolean scanStartPending;
    /**
     * Set when startScanning runs outside DECODING_ACTIVE. onCameraReady requires it, together
     * with isFlashEnabled and callbackEnabled, before it restarts scanning on its own.
     */
    private boolean decodeRequested = false;

    /**
     * Single worker thread, so the image-result bitmaps and the result dispatches queued by
     * dispatchResultCallback run strictly in submission order. That ordering is what lets a
     * dispatch task read capturedBitmap written by the bitmap task queued just before it.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private boolean firstFrame = true;
    private long lastDecodeTime = 0;

    /** Texts that already got a thumbnail. */
    private final Set<String> cachedTexts = new HashSet<>();

    //endregion

    //region State flags
    private boolean callbackEnabled = false;

    // Bitmap cache for performance

    // Thumbnails of selected barcodes, keyed by their text

    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();

    /** Thumbnails sent with the results emitted at session end. */
    private final List<Bitmap> bitmapPool = new ArrayList<>();
    /**
     * Session-end guard. stopScanning wins it with compareAndSet before emitting, so a second stop
     * in the same session emits nothing; startScanning and resetArCache set it back to false for
     * the next session.
     */
    private final AtomicBoolean emitted = new AtomicBoolean(false);
    /**
     * Latest decoded batch, replaced as a whole by handleDecodedResults and never modified in
     * place. Declared volatile so a reader on another thread sees the newest array; tap handlers
     * use it to map taps to results and to look up current locations and crop areas.
     */
    private volatile Syledex.Result[] currentResults = new Syledex.Result[0];

    /**
     * Texts toggled by InteractiveEnabled taps, on both the live and the frozen view.
     * updateArCacheAndDraw stops offering a text in this set for selection and draws it without
     * animation while it stays alive. stopScanning, resetArCache, the session-end dispatch task
     * and a limit-reached emit clear it.
     */
    private final Set<String> emittedBarcodes = new HashSet<>();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private boolean scanningEnabled = true;
    private float scaleFactor = 1.0F;
    /**
     * Set by both freeze paths once the frozen frame is captured and cleared when scanning
     * resumes. While it is set, dispatchResultCallback copies the frozen entries from
     * arVisibleEntries instead of the live cacheEntries when it builds image results.
     */
    private boolean freezeRequested = false;
    /**
     * Set after deliverResultsWithLimit emits because the limit was reached. accumulateResults
     * then keeps collecting results but stops delivering them; stopScanning and resetScanning
     * clear it for the next session.
     */
    private boolean resultsEmitted = false;
    private boolean queuedFlashState = false;
    private final Map<String, Syledex.BKLocation> locationsByCode = new HashMap<>();
    /**
     * Texts already appended to overlayResults. handleDecodedResults adds a text to both at once,
     * so each text appears in overlayResults a single time until resetArCache clears both
     * collections.
     */
    private final Set<String> activeCodes = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Display rotation stored by the first freeze capture. Frozen redraws in captureFrozenFrame
     * and toggleSelectionAt pass it on, so boxes stay aligned with the frame as it was when frozen
     * even if the device rotates later.
     */
    private int frozenRotation;
    private SyledexARMode arMode = null;
    private int retryCount = 0;

    // Counts frames decoded with image/thumbnail results
    private int imageResultFrameCount = 0;
    private int processedFrames = 0;
    private boolean resultsPending = false;




    /**
     * Accepted results in arrival order, holding each text once because filterNewResults rejects
     * texts already present. The limit logic treats the first resultLimit entries as the ones that
     * may be shown selected, get thumbnails and be emitted.
     */
    private List<Syledex.Result> pendingResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> filteredResults = new ArrayList<>();
    /**
     * Results the user deselected in InteractiveEnabled. filterNewResults rejects their texts, so
     * a deselected code is not accepted again from later frames until a stop, reset or cache clear
     * empties this list.
     */
    private List<Syledex.Result> removedResults = new CopyOnWriteArrayList<>();
    private List<Syledex.Result> newResults = new ArrayList<>();

    /**
     * AR cache with one entry per text seen, carrying its drawn location, visibility, selection
     * and animation flags. It is a copy-on-write list, so the overlay loop and the tap handlers
     * can iterate it while new entries are appended.
     */
    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private List<BarcodeCacheEntry> ocrHistory = new ArrayList<>();
    /**
     * Rebuilt by dispatchResultCallback for each image result with locations, as deep copies of
     * either the frozen or the live cache entries.
     */
    private List<BarcodeCacheEntry> barcodeHistory = new ArrayList<>();
    private List<BarcodeCacheEntry> expiredEntries = new ArrayList<>();
    private List<Syledex.Result> lastBatch = new ArrayList<>();
    List<Syledex.BKLocation> detectedLocations = new ArrayList<>();




    /**
     * Results emitted when the limit is reached at session end, taken from cachedResults by
     * matching both text and type. dispatchResultCallback crops one thumbnail per entry from it in
     * the AR modes other than InteractiveDisabled.
     */
    private volatile Syledex.Result[] latestResults = new Syledex.Result[0];
    private boolean surfaceCreated = false;
    private boolean previewStarted = false;
    private boolean scanningActive = false;
    private boolean arOverlayVisible = false;
    private boolean resultsFrozen = false;
    private List<Syledex.Result[]> resultsQueue = new CopyOnWriteArrayList<>();
    private ArrayList<Syledex.Result[]> resultsBuffer = new ArrayList<>();
    private long lastResultTime = 0L;
    private int resultCount = 0;
    /**
     * Counter that spreads OCR across frames when OCR and barcode types are both enabled on
     * several threads. With 4 threads, frames drawing counter values 0 and 4 keep OCR, while
     * values 1, 2, 3, 5, 6 and 7 decode with OCR switched off in a cloned config.
     */
    private final AtomicInteger activeTasks = new AtomicInteger(0);
    private boolean zoomSupported = false;
    private float zoomFactor = 1.0F;
    private Drawable iconDrawable = null;
    private Drawable altIconDrawable = null;
    private boolean flashEnabled = false;
    private Drawable flashOnDrawable = null;
    private Drawable zoomOutDrawable = null;
    private final int flashOnIconRes = R.drawable.outline_flash_on_24;
    private final int flashOffIconRes = R.drawable.outline_flash_off_24;
    private Bitmap frozenBitmap = null;
    private Bitmap overlayBitmap = null;
    private Bitmap croppedBitmap = null;
    private Bitmap resultBitmap = null;
    /**
     * Power-saving gate. previewFrameReceived takes it with compareAndSet(false, true) and skips
     * frames while it is held; clearAllResultsForPowerSavingMode and startScanning release it, and
     * the field is public so the decode side can release it too.
     */
    public final AtomicBoolean isDecoding = new AtomicBoolean(false);
    /**
     * Results selected by taps or selectVisibleBarcodes, in selection order. In
     * InteractiveDisabled, handleResults emits the whole list after each change, and stopScanning
     * emits it again at session end when session-end emitting is on.
     */
    private List<Syledex.Result> arResults = new ArrayList<>();
    private Integer buttonTintColor = null;
    /**
     * Tint passed to configureFlashButton; setFlashEnabled, startScanning and the stop and reset
     * paths reuse it whenever they refresh the flash icon.
     */
    private Integer flashTintColor = null;
    private Boolean resultPending = Boolean.FALSE;
    private List<Syledex.Result> queuedResults = new ArrayList<>();
    private Syledex.BKImage pendingImage = null;

    // Handler running the AR overlay refresh loop

    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private boolean delayPending = false;
    /**
     * Main-looper handler used for resetArCache's posted clearing and for the decode resume posted
     * 200 ms after a surface reopen.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private long lastFrameTime = 0L;
    private long lastCallbackTime = 0L;
    /**
     * Requested visibility of the close button. The button is created invisible, and startScanning
     * and freeze captures show it only when this flag is set.
     */
    private boolean closeButtonEnabled = false;
    /**
     * Requested visibility of the flash button. startScanning shows the button only for the back
     * camera, while freeze captures show it whenever this flag is set.
     */
    private boolean flashButtonEnabled = false;
    private boolean buttonsShown = false;
    private final List<Syledex.Result> trackedResults = new CopyOnWriteArrayList<>();
    private final Set<String> reportedCodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Re-applies the camera orientation when the view's size changes
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        // Runs after the activity content view lays out. A change counts only when the old size
        // was non-zero, so the first layout after the listener is added does nothing; a real
        // change such as a rotation re-lays the preview, updates the camera orientation and
        // refreshes the ROI with dispatchCallback true.
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            Rect newRect = new Rect(left, top, right, bottom);
            if (cameraManager != null && oldRect.width() > 0 && oldRect.height() > 0
                    && (oldRect.height() != newRect.height() || oldRect.width() != newRect.width())) {
                previewContainer.getView().requestLayout();
                cameraManager.updateCameraOrientation();
                updateRoiOverlay(true);
                SyledexLog.i(logTag, "Orientation is changed");
            }
        }
    };

    /**
     * Set from the constructor argument or by setCamera. startScanning keeps the flash button
     * hidden while it is true.
     */
    private boolean frontCamera = false;

    /**
     * The camera choice is stored before initView(...) runs.
     */
    public SyledexView(Context context, boolean frontCamera) {
        // No AttributeSet reaches initView here, so zoom starts at 1.0 and flash off, and
        // forceLegacyCamera keeps its false default when the camera manager is created.
        super(context);
        this.frontCamera = frontCamera;
        initView(context, null);
    }

    /**
     * Returns a Surface.ROTATION_* constant, or 0 (ROTATION_0) while the view is not attached to a
     * display.
     */
    private int getDisplayRotation() {
        Display display = getDisplay();
        if (display != null) {
            return display.getRotation();
        }
        return 0;
    }

    /**
     * Same lookup expressed in degrees: ROTATION_270 gives 270, and a view without a display gives
     * 0. Thumbnail crops pass this value to cropBlurredRegion so the crop follows the current
     * screen rotation.
     */
    private int getDisplayRotationDegrees() {
        Display display = getDisplay();
        return rotationToDegrees(display != null ? display.getRotation() : 0);
    }

    /**
     * Reads zoomFactor and flashEnabled from the XML attributes. Each read is guarded separately,
     * so a bad zoom value falls back to 1.0 and flash is still read. Without attributes both
     * defaults apply. Both setters call into cameraManager, so initView has to create it before
     * calling this.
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
            if (array != null) {
                array.recycle();
            }
            return;
        }
        setZoomFactor(1.0F);
        setFlashEnabled(false);
    }

    /**
     * Stores the level in powerSaver, adjusts the decoder thread limit and asks the camera manager
     * for the level's frame rate. startScanning calls it with the config's power-saving mode at
     * every start, before any other step.
     */
    private void setPowerSavingLevel(int level) {
        powerSaver.setLevel(level);
        // Any power-saving level above 0 limits decoding to a single thread. Level 0 re-applies
        // the limit SyledexConfig currently reports.
        if (level > 0) {
            SyledexConfig.SetThreadsLimit(1);
        } else {
            SyledexConfig.SetThreadsLimit(SyledexConfig.GetThreadsLimit());
        }
        // A camera that rejects the new frame rate does not keep scanning from starting; any
        // Throwable from the request is discarded.
        try {
            BKDCameraManager cameraManager = this.cameraManager;
            if (cameraManager != null) {
                cameraManager.setRequestedFps(powerSaver.getConfig().cameraFps);
            }
        } catch (Throwable ignored) {
            // Camera may not accept a new frame rate right now
        }
    }

    /**
     * Captures the current frame as a bitmap and passes it to the result callback.
     */
    public void captureImage() {
        // Needs a stored frame, which previewFrameReceived keeps only while AR mode is on; without
        // one the call returns and no callback runs. The frame is wrapped into lastFrameImage,
        // which the overlay loop reads as well.
        if (frameData == null || frameWidth <= 0 || frameDataHeight <= 0) return;
        Display display = getDisplay();
        int degrees = rotationToDegrees(display != null ? display.getRotation() : 0);
        lastFrameImage = new Syledex.BKImage(frameData, frameWidth, frameDataHeight);
        int previewWidth = getWidth();
        int previewHeight = getHeight();
        Syledex.Result[] results = new Syledex.Result[0];
        // Passing null locations and an empty result array means the callback receives only the
        // rotated frame, scaled from this view's size and the preview container's measured size.
        annotatedBitmap = BarcodeBitmaps.createRotatedOverlay(
                lastFrameImage, degrees,
                previewWidth, previewHeight, previewContainer.getView().getMeasuredWidth(), previewContainer.getView().getMeasuredHeight(), null, config.getLocationLineColor(), config.getLocationLineWidth()
        );
        // resultCallbackRef is set only by startScanning, so a scan has to have been started
        // before this call.
        BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results, null, annotatedBitmap);
    }

    /**
     * Wraps the bitmap in a named descriptor, appends it to the given array and stores the new
     * array on results[0], so only the first result of the array receives the image. A null bitmap
     * is logged and nothing changes.
     */
    public void addImage(Bitmap bitmap, String imageName, Syledex.BKImageDescriptor[] images, Syledex.Result[] results) {
        if (bitmap != null) {
            Syledex.BKImageDescriptor bkImageDescriptor = new Syledex.BKImageDescriptor(bitmap, imageName);
            Syledex.BKImageDescriptor[] updatedImages = addImageDescriptor(images, bkImageDescriptor);
            results[0].images = updatedImages;
        } else {
            Log.e("ImageError", "Attempted to add a null image with name: " + imageName);
        }
    }

    /**
     * Copies into a new array one element longer and puts the descriptor last; a null input counts
     * as empty and gives a one-element array. The input array itself is left unchanged.
     */
    public Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] images, Syledex.BKImageDescriptor bkImageDescriptor) {
        if (images == null) {
            images = new Syledex.BKImageDescriptor[0];
        }
        Syledex.BKImageDescriptor[] newArray = new Syledex.BKImageDescriptor[images.length + 1];
        System.arraycopy(images, 0, newArray, 0, images.length);
        newArray[images.length] = bkImageDescriptor;
        return newArray;
    }

    /**
     * Clears the decode history used by Power Saving mode and resets the decoding flag.
     */
    public void clearAllResultsForPowerSavingMode() {
        // Locking the deque keeps this reset from interleaving with the trimming loop in
        // previewFrameReceived.
        synchronized (decodeHistory) {
            decodeHistory.clear();
            spentMsInLastSecond = 0L;
        }
        // Releasing the gate lets the next frame pass the power-saving busy check even if a decode
        // was still running.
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

        // Needs at least an x and a y; otherwise the call returns before anything changes,
        // including closeButtonEnabled.
        if (positionXY == null || positionXY.length < 2) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        // Pixel size is the icon size times 1.02 plus the padding on both sides, with each part
        // truncated separately. For example, size 24 dp and padding 8 dp at density 2 give
        // (int)48.96 = 48 plus 2 × 16 = 80 px.
        int buttonSize = (int)((size*1.02) * density) + (2*(int) (padding * density));
        int radiusPx = (int) (cornerRadius * density);
        int paddingPx = (int) (padding * density);

        // Positions are truncated to whole dp before scaling, and negative values become 0; for
        // example x = 10.7 at density 2 gives 10 × 2 = 20 px.
        int marginX = Math.max(0, (int) ((int) positionXY[0] * density));
        int marginY = Math.max(0, (int) ((int) positionXY[1] * density));

        closeButtonEnabled = visible;

        // The button is created and added only on the first call. Later calls restyle and
        // reposition it, but the click handler keeps the onClick passed on that first call.
        if (closeButton == null) {
            closeButton = new ImageButton(getContext());
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setAdjustViewBounds(true);
            // A tap ends the session through stopScanning, including any session-end emit, before
            // the caller's action runs.
            closeButton.setOnClickListener(v -> {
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
                    // other users of the same resource.
                    icon = icon.mutate();
                    icon.setTint(tintColor);
                } else {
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
            // Runs after layout, so this view's size is known; the margins are clamped so the
            // whole button stays inside. For example, a 1000 px margin in a 720 px wide view with
            // an 80 px button becomes 640.
            int parentWidth = getWidth();
            int parentHeight = getHeight();

            // Clamp margins to fit inside parent
            int maxX = Math.max(0, parentWidth - buttonSize);
            int maxY = Math.max(0, parentHeight - buttonSize);

            int adjustedMarginX = Math.min(marginX, maxX);
            int adjustedMarginY = Math.min(marginY, maxY);

            LayoutParams params;
            if (closeButton.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) closeButton.getLayoutParams();
            } else {
                params = new LayoutParams(buttonSize, buttonSize);
            }

            params.width = buttonSize;
            params.height = buttonSize;
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_LEFT);

            params.setMargins(adjustedMarginX, adjustedMarginY, 0, 0);
            closeButton.setLayoutParams(params);
        });
        // Left invisible here; startScanning and freeze captures show it when closeButtonEnabled
        // is set.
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

        // Same sizing, positioning and clamping rules as the close button. The tint is stored in
        // flashTintColor for later icon refreshes by setFlashEnabled and the stop paths.
        if (positionXY == null || positionXY.length < 2) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        int buttonSize = (int)((size*1.02) * density) + (2*(int)(padding * density));
        int radiusPx = (int) (cornerRadius * density);
        int paddingPx = (int) (padding * density);

        int marginX = Math.max(0, (int) ((int) positionXY[0] * density));
        int marginY = Math.max(0, (int) ((int) positionXY[1] * density));

        flashTintColor=tintColor;
        flashButtonEnabled = visible;

        // Created only on the first call. Its click handler flips flashEnabled, refreshes the icon
        // with the tint of that first call and applies the new state through setFlashEnabled,
        // which changes the torch at once only in an active state.
        if (flashButton == null) {
            flashButton = new ImageButton(getContext());
            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flashButton.setAdjustViewBounds(true);

            flashButton.setOnClickListener(v -> {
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


        // Once stored, updateFlashIcon shows these drawables exactly as configured; only a null
        // entry falls back to a freshly loaded and tinted resource icon.
        this.flashOnDrawable = onDrawable;
        this.flashOffDrawable = offDrawable;

        // Shows the icon matching the current flashEnabled value, so reconfiguring the button does
        // not reset the displayed state.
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
        // recorded in flashButtonEnabled.
        flashButton.setVisibility(INVISIBLE);
    }
    /**
     * Delay that onCameraOpened waits before it removes the frozen image view and re-enables AR
     * double taps.
     */
    private static final int HANDLER_DELAY_MS = 150;
    /**
     * Configures and initializes the single internal zoom button.
     * @param size Button size in dp (width & height)
     * @param tintColor Icon tint color
     * @param backgroundColor Button background color
     * @param cornerRadiusDp Corner radius in dp
     * @param paddingDp Padding inside button in dp
     * @param useCustomIcons 2 img -in out
     */
    public void configureZoomButton(boolean visible,
                                    float[] position,
                                    float size,
                                    Integer tintColor,
                                    Integer backgroundColor,
                                    float cornerRadiusDp,
                                    float paddingDp, boolean useCustomIcons,
                                    Bitmap ZoomOutBitmap,
                                    Bitmap ZoomInBitmap, float maxZoom, float baseZoom) {
        // Needs an x and a y. Unlike the close and flash buttons, positions are scaled by density
        // before truncation, so 10.7 dp at density 2 gives 21 px rather than 20.
        if (position == null || position.length < 2) return;

        this.zoomTintColor = tintColor;
        this.zoomButtonEnabled = visible;
        this.useCustomZoomIcons = useCustomIcons;
        this.baseZoom = baseZoom;   // store the required base zoom
        float density = getContext().getResources().getDisplayMetrics().density;

        final int posX = Math.max(0, (int) (position[0] * density));
        final int posY = Math.max(0, (int) (position[1] * density));
        final int padding = (int) (paddingDp * density);
        // Pixel size is (int)(size × 1.02 × density) plus twice the pixel padding. For example, 24
        // dp with 8 dp padding at density 3 gives (int)73.44 = 73 plus 2 × 24 = 121 px.
        final int actualSizePx = (int) (size * 1.02f * density) + (padding * 2);
        final int cornerRadiusPx = (int) (cornerRadiusDp * density);
        // Only a previewZoom of exactly 0 is replaced. The field starts at 1.0 and setZoomFactor
        // and stopScanning overwrite it, so normally a later configure call keeps whatever zoom
        // was last requested.
        if (this.previewZoom == 0f) {
            this.previewZoom = baseZoom; // always match configured base zoom
        }

        // Initialize zoom button if needed
        if (zoomButton == null) {
            zoomButton = new ImageButton(getContext());
            zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            zoomButton.setAdjustViewBounds(true);
            // Tapping toggles between maxZoom and baseZoom as passed on the first configure call,
            // because the listener is attached only once. setZoomFactor then refreshes the icon
            // again and applies the zoom live or as the initial zoom.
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
            bg.setColor(Color.TRANSPARENT); // fully transparent
        }
        bg.setCornerRadius(cornerRadiusPx);
        zoomButton.setBackground(bg);
        zoomButton.setPadding(padding, padding, padding, padding);

        // Icons
        Drawable zoomInDrawable;
        Drawable zoomOutDrawable;
        // Caller bitmaps are used only when useCustomIcons is true, and a missing
        // bitmap falls back to the built-in icon.
        if (this.useCustomZoomIcons) {
            if (ZoomInBitmap != null) {
                Drawable zoomInBitmapDrawable = new BitmapDrawable(getContext().getResources(), ZoomInBitmap);
                if (tintColor != null) {
                    zoomInBitmapDrawable = zoomInBitmapDrawable.mutate();
                    zoomInBitmapDrawable.setTint(tintColor);
                } else {
                    zoomInBitmapDrawable.clearColorFilter();
                }
                zoomInDrawable=zoomInBitmapDrawable;
            } else {
                 zoomInDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_in_24);
                int color = tintColor != null ? tintColor : Color.WHITE;
                if (zoomInDrawable != null) {
                    zoomInDrawable = zoomInDrawable.mutate(); // important to avoid shared instance
                    zoomInDrawable.setTint(color);
                }
            }
            if (ZoomOutBitmap != null) {
                Drawable zoomOutBitmapDrawable =  new BitmapDrawable(getContext().getResources(), ZoomOutBitmap);
                if (tintColor != null) {
                    zoomOutBitmapDrawable = zoomOutBitmapDrawable.mutate();
                    zoomOutBitmapDrawable.setTint(tintColor);
                } else {
                    zoomOutBitmapDrawable.clearColorFilter();
                }
                zoomOutDrawable=zoomOutBitmapDrawable;

            } else {
                zoomOutDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_out_24);
                int color = tintColor != null ? tintColor : Color.WHITE;
                if (zoomOutDrawable != null) {
                    zoomOutDrawable = zoomOutDrawable.mutate();
                    zoomOutDrawable.setTint(color);
                }
            }
        } else {
            zoomInDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_in_24);
            zoomOutDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_out_24);

            int color = tintColor != null ? tintColor : Color.WHITE;
            if (zoomInDrawable != null) {
                zoomInDrawable = zoomInDrawable.mutate();
                zoomInDrawable.setTint(color);
            }
            if (zoomOutDrawable != null) {
                zoomOutDrawable = zoomOutDrawable.mutate();
                zoomOutDrawable.setTint(color);
            }
        }

        this.zoomInDrawable = zoomInDrawable;
        this.zoomOutDrawable = zoomOutDrawable;
        Drawable currentDrawable = this.zoomedIn ? zoomInDrawable : zoomOutDrawable;
        // The icon follows zoomedIn as it stands, so reconfiguring keeps the displayed zoom state.
        zoomButton.setImageDrawable(currentDrawable);

        // Position of the zoom button inside the Syledex view
        post(() -> {
            // Clamped after layout so the button stays inside this view; margins are absolute
            // pixels from the top-left corner.
            int hostW = getWidth();
            int hostH = getHeight();

            int maxX = Math.max(0, hostW - actualSizePx);
            int maxY = Math.max(0, hostH - actualSizePx);

            int clampedX = Math.min(posX, maxX);
            int clampedY = Math.min(posY, maxY);

            ViewGroup.LayoutParams lp = zoomButton.getLayoutParams();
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

        // Invisible until startScanning shows it when zoomButtonEnabled is set; freeze captures
        // also bring it back above the frozen image.
        zoomButton.setVisibility(View.INVISIBLE);
    }
    private boolean forceLegacyCamera;
    /**
     * Reports the value read from the forceLegacyCameraEnabled attribute by the three-argument
     * constructor; initView passes it to BKDCameraUtils when it creates the camera manager.
     */
    public boolean isForceLegacyCameraEnabled()  {
        return forceLegacyCamera;
    }
    private boolean statusFlag = false;
    /**
     * Counts power-saving decode attempts. With fullEveryNAttempts 3, attempts 3, 6 and 9 decode
     * large frames at full resolution and the attempts in between with full resolution disabled.
     */
    private int decodeAttemptCounter = 0;

    // Current Syledex AR/preview state
    // ========================================
    // State Variables
    // ========================================
    private SyledexState state;
    /**
     * When true, updateZoomIcon tints only if a tint was given and otherwise clears the tint list,
     * leaving custom bitmap colors intact.
     */
    private boolean useCustomZoomIcons = false;

    // AR state
    private boolean arEnabled = true;

    /**
     * True while a frozen bitmap is shown. captureFrozenFrame branches on it: false records the
     * live frame and builds cachedFrameBitmap, true redraws cachedOverlayBitmap from the frame
     * state recorded earlier.
     */
    private boolean frozen = false;

    /**
     * Set false when the number of selections equals resultLimit; tap selection and
     * selectVisibleBarcodes then stop until startScanning, stopScanning, resetScanning,
     * resetArCache or the delayed cache clear sets it back to true.
     */
    private boolean canAcceptMoreResults = true;
    /**
     * Not tied to the torch. setCamera and surfaceChanged set it to true, and onCameraReady
     * restarts scanning on its own only while it is true.
     */
    private boolean isFlashEnabled = false;
    /**
     * Set when scanning starts on a ready camera and cleared by freezing, stopping and resetting.
     * surfaceChanged reopens the camera after a surface loss only while it is true.
     */
    private boolean cameraReady = false;
    private boolean pausedBeforeCameraReady = false;
    /**
     * Set by pauseScanning and after each batch handled while decoding; onCameraReady's first
     * automatic restart is skipped while it is true, and startScanning, freezes, stops and resets
     * clear it.
     */
    private boolean isBusy = false;
    private boolean zoomedIn = false;
    private boolean zoomButtonEnabled = false;

    // Tracks the currently applied zoom level (default is normal zoom = 1.0x)

    private float currentZoom = 1.0f;
    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();

    //endregion


    //region AR Result Constraints

    // Texts of results that were accepted and are shown as selected
    private final Set<String> selectedTexts = new HashSet<>();

    // ========================================
    // Timers and Handlers
    // ========================================
    private float previewZoom = 1.0f;
    private Runnable pendingRunnable;
    // ========================================
    // Fields
    // ========================================
    private Drawable zoomInDrawable = null;
    /**
     * Tint from configureZoomButton, reused by setZoomFactor, pinch zoom and the stop and reset
     * paths when they refresh the zoom icon.
     */
    private Integer zoomTintColor = null;
    /**
     * Read by updateRoiOverlay to pass false for animation while paused. pauseScanning sets it,
     * and startScanning clears it once it reaches the branch that starts the camera.
     */
    private Boolean scanningPaused = false;

    /**
     * Deep copies of the cache entries seen within resultDisappearanceDelayMs at the first freeze
     * capture. Frozen hit tests, toggles and redraws work on these copies, so live entries that
     * move afterwards do not shift the frozen boxes.
     */
    private List<BarcodeCacheEntry> arVisibleEntries = new ArrayList<>();

    // Latest results drawn by the overlay loop

    private Syledex.Result[] cachedResults = null;
    private Syledex.BKImage cachedResultsImage = null;

    // Listener for live decoding over camera preview frames
    private ImageDecodeListener arDecodeListener;

    private final List<Syledex.Result> overlayResults = new CopyOnWriteArrayList<>(); // Results currently shown on overlay
    /**
     * Distinct results grouped by the batch that first brought each text. mergeResultLocations
     * moves their locations in place, and the frozen and image-result drawing copy the whole list
     * before using it.
     */
    private List<Syledex.Result[]> resultBatches = new CopyOnWriteArrayList<>();

    private int frameRotation;

    /**
     * Zoom level treated as not zoomed in. setZoomFactor and pinch zoom compare against it to pick
     * the icon; configureZoomButton sets it, and it stays 0 until then.
     */
    private float baseZoom = 0f;
    /**
     * Sets CAMERA_NOT_READY, then restoreScanning answers pending flash and zoom queries and,
     * because the camera is not ready, drops any deferred start instead of retrying it. The
     * message reaches the camera callback on the main thread.
     */
    @Override
    public void onCameraFailedToOpen(final String message)
    {
        SyledexLog.e(logTag, message);
        state = SyledexState.CAMERA_NOT_READY;
        restoreScanning();
        if(cameraCallbackRef!=null) {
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

        // After HANDLER_DELAY_MS (150 ms) on the main looper, the frozen image view is detached
        // and frozen-view double taps work again.
        new Handler(Looper.getMainLooper()).postDelayed(()->{
            removeOverlayView();
            arEnabled = true; },HANDLER_DELAY_MS);
    }

    public void freezeScanning() {
        // Sessions that close on the first result are never frozen.
        if (config.isCloseSessionOnResultEnabled()) return;

        SyledexARMode mode = config.arConfig.arMode;
        boolean shouldProceed = mode == SyledexARMode.InteractiveDisabled ||
                mode == SyledexARMode.InteractiveEnabled ||
                mode == SyledexARMode.MatchFilter;

        // Freezing applies only to InteractiveDisabled, InteractiveEnabled and MatchFilter, and an
        // already frozen view is not frozen again.
        if (!shouldProceed || frozen) return;

        // Decoding and the overlay loop stop before the capture, so no new batch changes the cache
        // while it is being copied.
        arDecodeListener.pause();
        stopOverlayLoop();
        decodeTimeline = new ArrayList<>();

        isBusy = false;
        releaseScannerStats();

        callbackEnabled = false;

        // Stop camera if it's in any active/ready state
        if (isActiveState() || cameraOpen) {
            // Set to PREVIEW_ACTIVE so stopCameraAndHidePreview still sees an active state and
            // stops the preview; that method then moves the state on to CAMERA_NOT_READY.
            state = SyledexState.PREVIEW_ACTIVE;
            cameraReady = false;

            overlayManager.removeLocationOverlay();
            overlayManager.removeROIOverlay();

            stopCameraAndHidePreview();
            cameraManager.closeCamera();
            cameraOpen = false;
        }

        // Runs while frozen is still false, so captureFrozenFrame records the last live frame and
        // cache entries and builds a fresh bitmap.
        captureFrozenFrame();

        // Set after the capture: a later capture while frozen redraws from the recorded frame
        // state instead of the live one.
        frozen = true;
        freezeRequested = true;
    }

    /// Returns the current internal state of the Syledex scanner.
    public SyledexState getSyledexState() {
        return state;
    }
    public float getCurrentZoomFactor() {
        // Updated only by live zoom changes, that is setZoomFactor in an active state and pinch
        // zoom; surfaceChanged and unfreezing reapply it to a reopened camera as its initial zoom.
        return currentZoom;
    }
    /**
     * With permission, the callback runs at once on the calling thread. Without it, the callback
     * is held by a SoftReference until the permission request is answered and may be collected
     * before then.
     */
    public void getMaxZoomFactor(MaxZoomAvailableCallback maxZoomAvailableCallback) {
        if (BKDPermissionHelper.hasPermission(getContext(), android.Manifest.permission.CAMERA)) {
              // Camera parameters are refreshed before the maximum zoom is read.
              cameraManager.getCameraParams();
              maxZoomAvailableCallback.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
        } else {
            maxZoomCallbackRef = new SoftReference<>(maxZoomAvailableCallback);
            requestCameraPermission();
        }
    }

    /**
     * Same flow as getMaxZoomFactor: with the permission the answer comes at once on the calling
     * thread; without it the callback waits in flashCallbackRef while the permission is requested.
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
        // CAMERA_READY lets restoreScanning perform a start that was deferred while the camera was
        // opening or changing resolution.
        state = SyledexState.CAMERA_READY;
        restoreScanning();
        // pauseScanning sets pausedBeforeCameraReady when a pause comes before the camera is ready.
        // It blocks both automatic restarts below. resultCallbackRef.get() may return null.
        if (isFlashEnabled && decodeRequested && callbackEnabled && !pausedBeforeCameraReady && !isBusy) {
            startScanning(resultCallbackRef.get());
        }
        // Continue scanning when the session is not closed on result
        if(isFlashEnabled && decodeRequested && callbackEnabled && !pausedBeforeCameraReady){
            if(!config.isCloseSessionOnResultEnabled()){startScanning(resultCallbackRef.get());}
        }
        // The camera callback hears about readiness on the main thread, after the restarts above
        // have been attempted.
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
        // Stats timers stop and the power-saving history resets, so a resumed scan starts with a
        // fresh budget.
        releaseScannerStats();
        clearAllResultsForPowerSavingMode(); // <-- clears all results, overlays, history lists, animations
        // scanningPaused is set to true on every pause.
        scanningPaused = true;
        // --- Update ROI overlay to reflect paused state ---
        updateRoiOverlay(false);
        // PREVIEW_ACTIVE keeps frames flowing to the preview-frames callback but stops decoding,
        // because previewFrameReceived decodes only in DECODING_ACTIVE.
        if (isActiveState()) {
            state = SyledexState.PREVIEW_ACTIVE;
        }
        // If the camera is not ready or opening, remember the pause for later
        if (state == SyledexState.CAMERA_NOT_READY || state == SyledexState.CAMERA_IS_OPENING) {
            pausedBeforeCameraReady = true;
        }
    }

    private List<Syledex.Result> batchResults = new ArrayList<>();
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
            // FPS counts every delivered frame, including frames later skipped for the budget or a
            // busy decoder.
            scannerStats.incrementFPS();
        }
        // Increment frame counter
        frameCount++;
        // Cutoff for the power-saving window; entries stamped before it no longer count against
        // the budget.
        long oneSecondAgo = System.currentTimeMillis() - 1000;

        // ========================================
        // Apply Power Saving Logic to limit decode budget
        // ========================================
        // Apply power saving logic if enabled
        if (config.getPowerSavingMode() > 0) {
            // Trimming stops at the first entry not older than the cutoff, which relies on entries
            // being appended in time order.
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
                    // A skipped Image is closed here because no listener will receive it. For
                    // example, a budget of 200 ms with 210 ms already spent in the last second
                    // skips this frame.
                    image.close();
                }
                Log.d("BarkoderView44", "Frame skipped - budget exhausted (" + spentMsInLastSecond + "ms/" + powerConfig.budgetMsPerSec + "ms)");
                return;
            }

            // Atomically check and set isDecoding flag to prevent race conditions
            if (!isDecoding.compareAndSet(false, true)) {
                // Decoder is already busy processing another frame → skip this one
                if (image != null) {
                    // The gate is held, meaning another frame is being decoded in power-saving
                    // mode; this Image is closed and the frame dropped.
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

            // Only frames of at least 1920×1080 alternate resolution. With fullEveryNAttempts 3,
            // attempts 1 and 2 set the option to 1 and attempt 3 sets it to 0; smaller frames set
            // 0 on every attempt.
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
        // The balancing below applies only when OCR and at least one barcode type are both
        // enabled; otherwise the shared config is used unchanged.
        boolean isOCRTextEnabled = decoderConfig.OCRText.enabled;
        boolean isCodeTypeEnabled = isAnyCodeTypeEnabled(decoderConfig);
        int threadsLimit = SyledexConfig.GetThreadsLimit();
        if (isOCRTextEnabled && isCodeTypeEnabled) {
            // Single thread: OCR is dropped for this frame whenever the accumulated OCR time
            // exceeds the barcode time, for example 900 ms against 600 ms. Cloning keeps the
            // shared config's OCR flag on for later frames.
            if (threadsLimit == 1) {
                if (totalOCRTime > totalBarcodeTime) {
                    decoderConfig = decoderConfig.clone();
                    decoderConfig.OCRText.enabled = false;
                }
            } else if (threadsLimit > 1) {
                // Several threads: the counter rotates which frames keep OCR. With 3 threads,
                // counter values 0, 3 and 6 keep OCR and the others decode barcodes only.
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
            // Byte frames are stored as delivered. Image frames are converted to NV21 so
            // captureImage and freeze captures can rebuild a bitmap from them.
            if (frameBytes != null && frameBytes.length > 0) {
                frameData = frameBytes;
                frameWidth = width;
                frameDataHeight = height;
                frameRotation = rotation;
                lastFrameImage = new Syledex.BKImage(frameData, frameWidth, frameDataHeight);
            } else {
                if (image != null) {
                    try {
                        // A failed conversion is only logged, and the previously stored frame
                        // stays in place.
                        byte[] converted = yuvImageToNv21(image);
                        if (converted != null) {
                            if (converted.length > 0) {
                                frameData = converted;
                                frameWidth = width;
                                frameDataHeight = height;
                                frameRotation = rotation;
                                lastFrameImage = new Syledex.BKImage(frameData, frameWidth, frameDataHeight);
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
                // Posted because views must change on the main thread; the visibility check itself
                // runs on the calling thread.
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

        // Both active states refresh the ROI overlay on each frame; DECODING_ACTIVE additionally
        // refreshes the no-active-decoders message.
        if (state == SyledexState.PREVIEW_ACTIVE && config != null) {
            arFrameConsumed = true;
        }

        if (state == SyledexState.DECODING_ACTIVE && config != null) {
            updateNoDecodersOverlay();
            arFrameConsumed = true;
        }

        if (arFrameConsumed) {
            updateRoiOverlay(false);
        }
        // A busy decoder drops Image frames here; byte frames are not closed and go on to the
        // state check below.
        if (Syledex.IsDecoderBusy() && image != null) {
            image.close();
            return;
        }
        if (state == SyledexState.DECODING_ACTIVE && config != null) {
            if (frameBytes != null ) {
                // Byte frames go to asyncDecodeListener regardless of the AR and image-result
                // settings.
                Syledex.BKImage bkImage = new Syledex.BKImage(frameBytes, width, height);
                asyncDecodeListener.setRotation(rotation);
                asyncDecodeListener.startDecoding(decodingStartTs, decoderConfig);
                Syledex.DecodeImageAsync(decoderConfig, bkImage, asyncDecodeListener);
                if (scannerStats != null) {
                    scannerStats.incrementDPS();
                }
            } else if (image != null) {
                int result = -1;
                // Listener choice: in AR modes the AR config's imageResultEnabled or
                // barcodeThumbnailOnResult selects arDecodeListener; outside AR the main config's
                // image-result or thumbnail flag does. Otherwise resultListener takes the frame.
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
                        imageResultFrameCount++;
                    } else {
                        resultListener.setFrameData(decodingStartTs, decoderConfig);
                        result = Syledex.DecodeImageAsync(decoderConfig, image, resultListener);
                    }
                }
                if (scannerStats != null) {
                    scannerStats.incrementDPS();
                }
                // A -1 means DecodeImageAsync did not take the Image, so it is closed here; any
                // other value leaves the Image open.
                if (result == -1) {
                    image.close(); // Close the image only if decoding failed
                    return;
                }
            }
        } else {
            // Outside DECODING_ACTIVE the frame goes to the preview-frames callback path, which
            // closes the Image when no callback takes it.
            dispatchPreviewFrame(frameBytes, width, height, rotation, image);
        }
    }

    /**
     * Removes every pending result with this text. Each pending result needs non-null text, since
     * equals is called on it.
     */
    public void removeResultFromList(String resultToRemove) {
        pendingResults.removeIf(result -> result.textualData.equals(resultToRemove));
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
        // The overlay loop stops at once, while the clearing itself is posted to the UI handler.
        // Each clear is guarded separately so one failure does not leave later caches filled.
        // startScanning installs this method as the AR config's cache resetter.
        try { stopOverlayLoop(); } catch (Throwable ignored) {}

        uiHandler.post(() -> {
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
            latestResults = new Syledex.Result[0];
            emitted.set(false);
            // With the selections cleared, the result limit no longer blocks new selections.
            canAcceptMoreResults = true;
            cachedResults = null;
            cachedResultsImage = null;
            decodeTimeline = new ArrayList<>();

            try { overlayResults.clear(); } catch (Throwable ignored) {}
            try { activeCodes.clear(); } catch (Throwable ignored) {}
            try { resultBatches.clear(); } catch (Throwable ignored) {}

            if (overlayManager != null) {
                try { overlayManager.reset(); } catch (Throwable ignored) {}
            }
        });
    }

    // Runnable for periodic AR overlay refresh
    private Runnable delayedRunnable;
    Syledex.BKImage currentImage;

    /**
     * Selects every visible cached entry whose text is in the current batch, until resultLimit is
     * reached. Selection happens only in InteractiveDisabled; in other modes entries are passed
     * over. If anything new was selected, the whole arResults list goes through handleResults.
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
            // Checked before each entry, so selection stops exactly at the limit; for example a
            // limit of 2 with one selection already made accepts one more entry.
            if (!canAcceptMoreResults) break;
            if (entry == null || !entry.isVisible) continue;

            String bcValue = entry.textualData;

            // Already selected: skip
            if (selectedTexts.contains(bcValue)) continue;

            // Cache entries can outlive the batch; an entry with no result in currentResults is
            // logged and left unselected.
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
                    // The equality test means a limit of 0 or below never stops selection here.
                    canAcceptMoreResults = false;
                }

                // Build thumbnail immediately
                if (config.arConfig.emitResultsAtSessionEndOnly) {
                    // This continue skips only the thumbnail; the selection above has already
                    // taken effect.
                    if (bitmapCache.containsKey(bcValue)) continue;

                    try {
                        Syledex.BKImage img = lastImage;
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

                        // Crop source order is the picture extra, then the main extra, then the
                        // result's own location.
                        Syledex.BKLocation loc;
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
                            // Stored in both the cache and the pool; the session-end emit sends
                            // the pool, and a later deselection removes the bitmap from both.
                            bitmapCache.put(bcValue, cropped);
                            bitmapPool.add(cropped);
                            this.cachedTexts.add(bcValue);
                        }

                    } catch (Exception e) {
                        Log.e("Gesture", "Failed to build thumbnail for: " + bcValue, e);
                    }
                }
            }
        }

        if (newSelectionMade) {
            // handleResults receives the full selection, not only the entries added in this call.
            handleResults(arResults, lastImage);
        }
    }
    private volatile Syledex.Result[] latestSyledexResults = new Syledex.Result[0];
    private boolean cameraReopenPending = false;

    // Overlay loop is running
    private boolean overlayLoopRunning = false;
    /**
     * Records the requested camera; an open camera is reopened only when its current position
     * differs, compared as 0 for FRONT and 1 for BACK.
     */
    public void setCamera(SyledexCameraPosition facePosition) {
        cameraManager.setCamera(facePosition);
        isFlashEnabled = true;

        if (facePosition == SyledexCameraPosition.FRONT) {
            frontCamera = true;
        } else {
            frontCamera = false;
        }
        if (cameraOpen) {
            if ((facePosition == SyledexCameraPosition.FRONT) && cameraManager.getCurrentCameraPosition() != 0) {
                cameraManager.closeCamera();
                cameraManager.openCamera(previewContainer.getCameraParams());
            } else if ((facePosition == SyledexCameraPosition.BACK) && cameraManager.getCurrentCameraPosition() != 1) {
                cameraManager.closeCamera();
                cameraManager.openCamera(previewContainer.getCameraParams());
            }
        }

    }

    /**
     * Held through a SoftReference, which may be cleared when memory runs low unless the caller
     * keeps its own strong reference.
     */
    public void setCameraCallback(CameraCallback callback) {
        this.cameraCallbackRef = new SoftReference<CameraCallback>(callback);
    }

    public void setCentricFocusAndExposure(boolean enabled) {
        cameraManager.setAutoFocusCenter(enabled);
    }

    public void setDynamicExposure(int value) {
        cameraManager.setDynamicExposure(value);
    }

    /**
     * In an active state the torch changes now; otherwise the value becomes the initial flash for
     * the next camera open.
     */
    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;

        if (flashButton != null) {
            updateFlashIcon(enabled, flashTintColor);
        }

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

    /**
     * previewZoom keeps the value so startScanning can reapply it later. An active camera zooms at
     * once and currentZoom records it; otherwise it becomes the initial zoom for the next open.
     */
    public void setZoomFactor(float zoomFactor) {
        previewZoom = zoomFactor;

        if (zoomButton != null) {
          // Above baseZoom counts as zoomed in. For example, baseZoom 1.0 and factor 2.0 pass
          // false to updateZoomIcon, which shows zoomOutDrawable, while factor 1.0 passes true and
          // shows zoomInDrawable.
          if(zoomFactor>baseZoom){
              zoomedIn = true;
              updateZoomIcon(false,zoomTintColor);
          }
          else
          {
              zoomedIn = false;
              updateZoomIcon(true,zoomTintColor);
          }
        }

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
    private boolean cameraStartPending;
    public void startCamera() {
        // Does nothing when already active. Each path deferring the start sets cameraStartPending.
        if (!isActiveState()) {
            if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                cameraStartPending = true;
                requestCameraPermissionAndOpen();
                return;
            }
            // A ready camera starts its preview here unless the configured resolution differs from
            // the current one.
            if (isCameraReady()) {
                cameraReady = true;
                cameraOpen = true;
                updateRoiOverlay(true);
                frozen = false;
                if (config != null) {
                    // A different resolution is applied first and the start waits in
                    // cameraStartPending; restoreScanning calls startCamera again when
                    // onCameraReady reports the camera ready.
                    if (cameraManager.getCameraResolution() != config.getSyledexResolution()) {
                        cameraStartPending = true;
                        cameraManager.setCameraResolution(config.getSyledexResolution(), true);
                        return;
                    }
                }
                // PREVIEW_ACTIVE is set before the preview starts, so frames arriving right away
                // are treated as preview frames rather than decoded.
                state = SyledexState.PREVIEW_ACTIVE;
                cameraManager.startCameraPreview();
            } else {
                cameraStartPending = true;
                if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    return;
                }

                // The camera is still closed: it is opened 300 ms later on the main looper, and
                // restoreScanning completes the start once the camera reports ready.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> openCamera(),
                        300
                );

            }
        }
    }

    /**
     * Runs on delayHandler at 60 fps for SMOOTH refresh and 30 fps otherwise, giving 1000 / 60 =
     * 16 ms or 1000 / 30 = 33 ms per tick. The running flag keeps a second call from starting a
     * parallel loop.
     */
    public void startOverlayLoop() {
        if (overlayLoopRunning) return;
        overlayLoopRunning = true;
        final int targetFps = config.arConfig.overlayRefresh == SyledexAROverlayRefresh.SMOOTH ? 60 : 30;
        final long frameDelayMs = 1000 / targetFps;

        delayedRunnable = new Runnable() {
            private long lastStart = 0;

            @Override
            public void run() {
                // Without a cached batch the loop idles at the plain frame delay and keeps
                // polling.
                if (cachedResults == null
                        || cachedResults.length == 0) {
                    delayHandler.postDelayed(this, frameDelayMs);
                    return;
                }

                long now = System.currentTimeMillis();

                // Locations are handed to the overlay manager before the mode-specific drawing
                // runs.
                overlayManager.updateLocations(cachedResults);


                // Each tick redraws from the same cachedResults, so one batch keeps being drawn
                // until handleDecodedResults stores a newer one or the loop stops.
                switch (config.arConfig.getARMode()) {
                    case InteractiveEnabled:

                        filterNewResults(cachedResults);
                        accumulateResults(cachedResults, lastFrameImage);
                        // A resultLimit of 1 or more draws through updateArCacheAndDraw; 0 or below falls
                        // back to drawArOverlay.
                        if (config.arConfig.resultLimit >= 1) {
                            updateArCacheAndDraw(cachedResults, lastFrameImage);
                        } else {
                            drawArOverlay(cachedResults, lastFrameImage);
                        }
                        break;
                    case InteractiveDisabled:
                        // InteractiveDisabled only draws here; its selections change through taps
                        // or selectVisibleBarcodes, not through this loop.
                        drawArLocations(cachedResults, lastFrameImage);
                        break;
                    case NonInteractive:
                        filterNewResults(cachedResults);
                        accumulateResults(cachedResults, lastFrameImage);
                        if (config.arConfig.resultLimit >= 1) {
                            updateArCacheAndDraw(cachedResults, lastFrameImage);
                        } else {
                            drawArOverlay(cachedResults, lastFrameImage);
                        }
                        break;
                    case MatchFilter: {

                        List<Syledex.Result> matched = new ArrayList<>();

                        // With returnOnlyMatchedResults only matched results are accepted into
                        // pendingResults, but every cached result is still drawn below.
                        if(config.arConfig.returnOnlyMatchedResults) {
                            for (Syledex.Result r : cachedResults) {
                                if (r != null && r.isMatched) {
                                    matched.add(r);
                                }
                            }
                            Syledex.Result[] cachedResultNewMatched = matched.toArray(new Syledex.Result[0]);

                            filterNewResults(cachedResultNewMatched);
                            accumulateResults(cachedResultNewMatched, lastFrameImage);
                        }
                        else
                        {
                            filterNewResults(cachedResults);
                            accumulateResults(cachedResults, lastFrameImage);
                        }
                        // Draws every result, with matched ones marked selected by
                        // updateOverlayResults.
                        updateOverlayResults(cachedResults,lastFrameImage);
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

                // nextDelay aims at the previous tick's start plus frameDelayMs minus 2 ms, and is
                // at least 1 ms. At 30 fps, a previous start at 1000 ms and a clock of 1010 ms
                // after drawing give 21 ms; on the first tick lastStart is 0, so the delay is 1
                // ms.
                delayHandler.postDelayed(this, nextDelay);
                lastStart = now;
            }
        };

        delayHandler.post(delayedRunnable);
    }

    /**
     * Starts or resumes a session. config has to be set beforehand, since the first line already
     * reads it. Buttons appear, continuous AR sessions get forced settings, then decoding starts
     * at once or is deferred behind the permission, camera opening or a resolution change.
     */
    public void startScanning(SyledexResultCallback resultCallback) throws NullPointerException {

    setPowerSavingLevel(config.getPowerSavingMode());
    // Clearing the history and the gate gives the power-saving budget a fresh second at each
    // start.
    clearAllResultsForPowerSavingMode();
        isDecoding.set(false);
        if (closeButtonEnabled) {
            post(() -> closeButton.setVisibility(View.VISIBLE));
        }
        if(flashButtonEnabled) {

         // Reapplies the stored flash state before the button appears, so the icon and the torch
         // agree.
         setFlashEnabled(flashEnabled);
            updateFlashIcon(flashEnabled,flashTintColor);
            // The flash button stays hidden for the front camera.
            if (frontCamera) {
                post(() -> flashButton.setVisibility(View.INVISIBLE));

            } else {
                post(() -> flashButton.setVisibility(View.VISIBLE));
            }
        }
        if(zoomButtonEnabled) {
            post(() -> zoomButton.setVisibility(View.VISIBLE));
            // Applied both as the initial and as the live zoom, so it takes effect whether or not
            // the camera is already active.
            setZoomFactorInitial(previewZoom);
            setZoomFactor(previewZoom);
        }
        isBusy = false;
        canAcceptMoreResults = true;
        emitted.set(false);

        if (config == null) {
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }

        if (config.arConfig != null) {
            // The AR config can then clear the AR caches by calling resetArCache.
            config.arConfig.cacheResetter = this::resetArCache;
        }

        // Installs the live tap detector for every AR mode except OFF and NonInteractive.
        updateAROverlay();
        frozen=false;
        // Force settings for continuous AR sessions
        if (!config.isCloseSessionOnResultEnabled() &&
                config.arConfig.arMode != SyledexARMode.OFF) {

            // Continuous AR sessions override these config values at every start: no vibration, up
            // to 200 results per frame, no multicode caching, IDDocument and Dotcode off, and
            // unmatched results returned.
            config.setVibrateOnSuccessEnabled(false);
            config.getDecoderConfig().maximumResultsCount = 200;

            SyledexConfig.SetMulticodeCachingEnabled(false);
            SyledexConfig.SetMulticodeCachingDuration(0);

            config.getDecoderConfig().IDDocument.enabled = false;
            config.getDecoderConfig().Dotcode.enabled = false;

            config.getDecoderConfig().returnOnlyMatchedResults = false;
        }
        if (this.state != SyledexState.DECODING_ACTIVE) {
            // Stored before any deferral, so restoreScanning can pass the same callback back in
            // when the camera becomes ready.
            resultCallbackRef = new SoftReference<SyledexResultCallback>(resultCallback);
            decodeRequested = true;
            // Branch order matters: permission first, then camera readiness, then resolution. Each
            // deferred branch sets scanStartPending and leaves decoding off.
            if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                scanStartPending = true;
                requestCameraPermissionAndOpen();
            }
            else
            if (!isCameraReady() && this.state != SyledexState.PREVIEW_ACTIVE) {
                scanStartPending = true;
                if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () ->openCamera(),
                            300
                    );
                }
            }
            else
            if (isCameraReady() && cameraManager.getCameraResolution() != config.getSyledexResolution()) {
                scanStartPending = true;
                cameraManager.setCameraResolution(config.getSyledexResolution(), true);
            } else {
                // The camera is ready with the right resolution, or the preview already runs:
                // startCamera starts the preview unless it is running, and decoding starts unless
                // a pause came first.
                cameraReady = true;
                startCamera();
                // With pausedBeforeCameraReady set, this call only starts the preview and clears the
                // flag, so decoding begins on the next call.
                if (pausedBeforeCameraReady) {
                    state = SyledexState.PREVIEW_ACTIVE;
                    pausedBeforeCameraReady = false;
                } else {
                    arDecodeListener.resume();
                    callbackEnabled = true;
                    state = SyledexState.DECODING_ACTIVE;
                }
                // Continuous AR sessions use the cached location overlay; non-AR and
                // close-on-result sessions use the plain one.
                if (config.isLocationInPreviewEnabled()) {
                    if (config.arConfig.arMode == SyledexARMode.OFF ||
                            config.isCloseSessionOnResultEnabled()) {
                        overlayManager.addLocationOverlay();
                    } else {
                        overlayManager.addLocationCacheOverlay();
                    }
                }
                scanningPaused = false;
            }
        }
        // A fresh stats object replaces any earlier one on each start.
        if (performanceCallback != null) {
            releaseScannerStats();
            scannerStats = new BarcodeScannerStats(performanceCallback);
        }
    }

    /**
     * Cancels the next scheduled tick and clears the flag, so a later startOverlayLoop builds a
     * new loop.
     */
    public void stopOverlayLoop() {
        if (delayedRunnable != null) delayHandler.removeCallbacks(delayedRunnable);
        overlayLoopRunning = false;
    }

    /**
     * Ends the session: resets buttons and zoom, emits session-end results once, clears the
     * selection caches, closes the camera and sets the initial zoom back to 1.0.
     */
    public void stopScanning() {

        canAcceptMoreResults = true;
        flashEnabled = false;
        // Flash and zoom requests are reset, so the next startScanning applies flash off and zoom
        // 1.0.
        previewZoom = 1.0f;
        clearAllResultsForPowerSavingMode();
        if (closeButton != null) closeButton.setVisibility(View.INVISIBLE);
        if (flashButton != null) {
            flashButton.setVisibility(View.INVISIBLE);
            updateFlashIcon(false,flashTintColor);
        }
        if (zoomButton != null) {
            zoomButton.setVisibility(View.INVISIBLE);
            updateZoomIcon(false,zoomTintColor);
        }


        // Cleared so the next session can emit again when it reaches its limit.
        resultsEmitted = false;
        // Pause decoding first (resume later)
        try { if (arDecodeListener != null) arDecodeListener.pause(); } catch (Throwable ignored) {}

        // Stop AR overlay loop
        try { stopOverlayLoop(); } catch (Throwable ignored) {}

        // Clear AR / overlay runtime data only
        overlayManager.reset();


        try {

            if (config != null &&
                    config.arConfig != null &&
                    config.arConfig.emitResultsAtSessionEndOnly &&
                    emitted.compareAndSet(false, true)) {

                SyledexARMode mode = config.arConfig.arMode;
                // One frame snapshot is used for the whole emit.
                Syledex.BKImage imageSnapshot = lastImage;

                // InteractiveDisabled emits the user's selections (arResults); the other AR modes
                // emit pendingResults through dispatchResults. An empty list emits nothing.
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
                        dispatchResults(safeCopy, imageSnapshot);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("SyledexView", "stopScanning: session-end emit failed", t);
        }

        // Thumbnails are dropped after the emit, which by now has taken its own array copy of
        // bitmapPool if it needed one.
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

        decodeTimeline = new ArrayList<>();
        isBusy = false;
        // Release perf stats
        try { releaseScannerStats(); } catch (Throwable ignored) {}

        callbackEnabled = false;

        // Hide camera preview & close camera
        if(isActiveState()||cameraOpen) {
            // Same close sequence as freezeScanning: PREVIEW_ACTIVE first so the preview gets
            // stopped, then the camera closes.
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
        // Enables onCameraReady's automatic restarts.
        isFlashEnabled = true;
        // surfaceDestroyed sets cameraReopenPending, so this reopen runs once after the surface comes
        // back and only if the camera was ready. The last live zoom is reapplied, and decoding
        // resumes 200 ms after the reopen.
        if (cameraReopenPending && cameraReady) {
            this.cameraManager.getCameraParams();
            float f = this.currentZoom;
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
            this.cameraReopenPending = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SyledexLog.i(SyledexView.logTag, "surfaceCreated: " + surfaceHolder);
        // A new tone generator per surface; surfaceDestroyed releases it, so playBeepOnSuccess
        // relies on surfaceCreated having run.
        this.toneGenerator = new BKDToneGenerator(getContext());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SyledexLog.i(SyledexView.logTag, "surfaceDestroyed: " + surfaceHolder);
        // Stops drawing and decoding and closes the camera, then marks a reopen for the next
        // surfaceChanged.
        stopOverlayLoop();
        if (layoutContainer != null) {
            layoutContainer.removeOnLayoutChangeListener(layoutChangeListener);
        }
        this.arDecodeListener.pause();
        this.cameraManager.closeCamera();
        this.cameraReopenPending = true;
        this.toneGenerator.release();
    }
    private Bitmap cachedFrameBitmap;
    private Bitmap cachedOverlayBitmap;
    /**
     * Resumes a frozen session: brightens the frozen bitmaps once, reapplies the zoom, resumes
     * decoding and restarts scanning. Nothing happens unless the frozen image view is attached.
     */
    public void unfreezeScanning() {


        if (overlayImageView != null && overlayImageView.getParent() != null) {

            if (frozenImageDrawn == false) {

                if(cachedOverlayBitmap != null) {
                    Canvas overlayCanvas = new Canvas(cachedOverlayBitmap);

                    Paint paint = new Paint();

                    // Red, green and blue are scaled by 1.3 with alpha unchanged; a channel value
                    // of 100 becomes 130, and 220 becomes 286, which clamps to 255.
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


                // cachedFrameBitmap is brightened as well, and both brightenings happen once until
                // frozenImageDrawn is cleared.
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


            // Camera parameters are refreshed so a non-default currentZoom can become the initial
            // zoom of the camera that startScanning reopens.
            cameraManager.getCameraParams();

            if(currentZoom != 1.0f)
                cameraManager.setInitialZoom(currentZoom);

            arDecodeListener.resume();

            // The restart goes through startScanning with the stored callback; freezing closed the
            // camera, so it takes the deferred open path.
            startScanning(resultCallbackRef.get());

            freezeRequested = false;
            frozen = false;
            // arEnabled false makes frozen-view double taps do nothing until onCameraOpened sets
            // it back after 150 ms.
            arEnabled = false;

        }



    }
    /**
     * Stops the preview only from an active state, then always sets CAMERA_NOT_READY and hides the
     * container on the main thread.
     */
    private void stopCameraAndHidePreview() {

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
     * Same teardown as stopScanning without the session-end emit and without clearing bitmapPool,
     * bitmapCache or emittedBarcodes. Limit-reached emits call it 400 ms later, and handleResults
     * calls it directly.
     */
    private void resetScanning() {


        canAcceptMoreResults = true;

        flashEnabled = false;
        previewZoom = 1.0f;



        resultsEmitted = false;

        try {
            arDecodeListener.pause();
        } catch (Throwable t) {}
        if (closeButton!= null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
        if (flashButton != null) {
            flashButton.setVisibility(View.INVISIBLE);
            updateFlashIcon(false, flashTintColor);
        }
        if (zoomButton != null) {
            zoomButton.setVisibility(View.INVISIBLE);
            updateZoomIcon(false, zoomTintColor);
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

        decodeTimeline = new ArrayList<>();

        isBusy = false;

        try { releaseScannerStats(); } catch (Throwable t) {}
        callbackEnabled = false;


        if(isActiveState() || cameraOpen) {

            state = SyledexState.PREVIEW_ACTIVE;
            cameraReady = false;

            try { overlayManager.removeLocationOverlay(); } catch (Throwable t) {}
            try { overlayManager.removeROIOverlay(); } catch (Throwable t) {}
            try { stopCameraAndHidePreview(); } catch (Throwable t) {}

            try { cameraManager.closeCamera(); } catch (Throwable t) {}

            cameraOpen = false;
        }

        try { cameraManager.setInitialZoom(1); } catch (Throwable t) {}

    }

    /**
     * Timers stop before the reference is dropped.
     */
    private void releaseScannerStats() {
        if (scannerStats != null) {
            scannerStats.invalidateTimers();
            scannerStats = null;
        }
    }

    /**
     * Runs on each decoding frame, so enabling or disabling decoders shows or hides the message on
     * the next frame.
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
        // toneGenerator exists only after surfaceCreated has run.
        if (config != null && config.isBeepOnSuccessEnabled())
            toneGenerator.playBeepSound();
    }

    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            // Cancelling first means rapid successes give one fresh 150 ms pulse each.
            vibrator.cancel();
            vibrator.vibrate(150);
        }
    }

    private void openCamera()
    {
        // A second call while CAMERA_IS_OPENING only logs.
        if (state != SyledexState.CAMERA_IS_OPENING)
        {
            previewContainer.setVisibility(INVISIBLE);

            // The open needs the preview view attached to a display; otherwise the state stays as
            // it was and nothing here retries.
            if (previewContainer.getPreviewView().getDisplay() != null) {
                state = SyledexState.CAMERA_IS_OPENING;
                if (config != null)
                {
                    // Resolution is passed with false here, whereas the ready-camera paths pass
                    // true.
                    cameraManager.setCameraResolution(config.getSyledexResolution(), false);
                }

                cameraManager.openCamera(previewContainer.getPreviewView());

                if (layoutContainer != null) {
                    // Removing first keeps a single layout listener registered across repeated
                    // opens.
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
     * Requests the permission for the flash and zoom queries; the REQUESTING_PERMISSION state
     * blocks overlapping requests.
     */
    private void requestCameraPermission() {
        if (state == SyledexState.REQUESTING_PERMISSION) return;

        state = SyledexState.REQUESTING_PERMISSION;

        BKDPermissionHelper.requestPermission(getContext(), Manifest.permission.CAMERA,
                new BKDPermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(int reason) {
                        state = SyledexState.CAMERA_NOT_READY;

                        // Callbacks are notified whatever the result, so a denial is reported
                        // too; only reason 0 also clears the pause and ready flags.
                        notifyCallbacks();
                        // A grant clears scanStartPending and cameraStartPending without opening
                        // the camera; the queries were already answered above.
                        if (reason == PackageManager.PERMISSION_GRANTED) {
                            scanStartPending = false;
                            cameraStartPending = false;
                            return;
                        }

                    }
                });
    }

    /**
     * Requests the permission for a start. On denial, queries are answered and pending starts
     * dropped; on grant, the camera opens 300 ms later and the pending flags stay set so
     * restoreScanning can finish the start.
     */
    private void requestCameraPermissionAndOpen() {
        if (state == SyledexState.REQUESTING_PERMISSION) return;

        state = SyledexState.REQUESTING_PERMISSION;

        BKDPermissionHelper.requestPermission(getContext(), Manifest.permission.CAMERA,
                new BKDPermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(int reason) {
                        state = SyledexState.CAMERA_NOT_READY;

                        if (reason != PackageManager.PERMISSION_GRANTED) {
                            notifyCallbacks();
                            scanStartPending = false;
                            cameraStartPending = false;
                            return;
                        }

                        if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                openCamera();
                            }, 300);
                        }
                    }
                });
    }

    private void updateAROverlay() {
        if (config.arConfig.getARMode() != SyledexARMode.OFF && config.arConfig.getARMode() != SyledexARMode.NonInteractive) {

            initGestureDetector();

        }
    }
    private void captureFrozenFrame() {
        // Two rotations are read: the display's, stored for later redraws, and the window
        // manager's default display, which the first capture draws with.
        int displayRotation = 0;



        Display display = getDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }



        int rotation = 0;

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);


        rotation = windowManager.getDefaultDisplay().getRotation();

        long now = System.currentTimeMillis();



        // First capture: record the live frame state, copy the visible entries and build
        // cachedFrameBitmap.
        if (frozen == false) {
            // frozenFrameHeight receives frameDataHeight and frozenFrameWidth receives frameWidth; the
            // else branch reads them back as cameraH and cameraW.
            frozenFrameHeight = frameDataHeight;
            frozenFrameWidth = frameWidth;
            previousImage = lastFrameImage;
            lastMeasuredHeight = measuredPreviewHeight;
            lastMeasuredWidth = measuredPreviewWidth;
            lastViewWidth = getWidth();
            lastRotation = getHeight();
            frozenRotation = displayRotation;

            // A fresh list, so entries from an earlier freeze are dropped.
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
                    entryCopy.currentLocation = new Syledex.BKLocation();
                    // Points are deep-copied so live frames that later move the entries do not
                    // shift the frozen boxes.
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

                // Only entries seen within resultDisappearanceDelayMs are kept; with a 1000 ms
                // delay, an entry last seen 1200 ms ago is left out.
                if (now - src.lastDetectedTime <= config.arConfig.resultDisappearanceDelayMs) {
                    arVisibleEntries.add(entryCopy);
                }
            }

            List<Syledex.Result[]> arResultBatches = new ArrayList<>(resultBatches);
            Syledex.BKImage image = lastFrameImage;
            List<BarcodeCacheEntry> cacheVisibleEntries = arVisibleEntries;
            // Frame size of the stored frame, which previewFrameReceived keeps only in AR mode.
            int cameraW    = frameWidth;
            int cameraH    = frameDataHeight;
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
            // These two parameter positions take the preview's measured size here, but the stored
            // measuredPreviewWidth and measuredPreviewHeight in the frozen branch.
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
            // Redraw while frozen: uses the recorded frame, the frozen entries, the stored
            // rotation and sizes, and builds cachedOverlayBitmap.
            List<Syledex.Result[]> arResultBatches = new ArrayList<>(resultBatches);
            Syledex.BKImage image = previousImage;
            List<BarcodeCacheEntry> cacheVisibleEntries = arVisibleEntries;
            int cameraW    = frozenFrameWidth;
            int cameraH    = frozenFrameHeight;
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
            int rot = frozenRotation;
            int shiftXLocal = measuredPreviewWidth;
            int shiftYLocal = measuredPreviewHeight;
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




        if (cachedFrameBitmap != null) {

            // The previous frozen view is removed first, so at most one is attached.
            removeOverlayView();
            overlayImageView = new ImageView(getContext());
            overlayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // For a first capture, these hold this view's width and height, written just above.
            RelativeLayout.LayoutParams imageParams =
                    new RelativeLayout.LayoutParams(lastViewWidth, lastRotation);

          
            overlayImageView.setLayoutParams(imageParams);

            // Z 99 keeps the frozen image above the preview; the buttons below get Z 100 to stay
            // above it.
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

            overlayImageView.setClickable(true);
            overlayImageView.setFocusable(true);

            // The flash and zoom buttons return only when they are enabled,
            // and close only when enabled.
            if (flashButton != null && flashButtonEnabled) {
                flashButton.setZ(100);
                flashButton.setVisibility(VISIBLE);
                flashButton.bringToFront();
            }
            if (zoomButton != null && zoomButtonEnabled) {
                zoomButton.setZ(100);
                zoomButton.setVisibility(VISIBLE);
                zoomButton.bringToFront();
            }
            if (closeButton != null && closeButtonEnabled) {
                closeButton.setZ(100);
                closeButton.setVisibility(VISIBLE);
                closeButton.bringToFront();
            }

            // The frozen image takes all touches. A double tap on an entry toggles it; elsewhere
            // it unfreezes. A single tap toggles whatever entry lies under it.
            overlayImageView.setOnTouchListener(new OnTouchListener() {
                final GestureDetector gestureDetector =
                        new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {

                                if (arEnabled) {
                                    float x = e.getX();
                                    float y = e.getY();

                                    // Hit tests use the frozen frame size and the preview size
                                    // measured at the last decoded batch.
                                    for (BarcodeCacheEntry entry : arVisibleEntries) {

                                        if (!entry.isVisible) continue;
                                        Syledex.BKLocation loc = entry.currentLocation;
                                        if (loc != null && loc.points != null) {

                                            if (isTouchInsideLocation(
                                                    x, y,
                                                    loc,
                                                    previousImage.width, previousImage.height,
                                                    measuredPreviewWidth, measuredPreviewHeight)) {

                                                // toggleSelectionAt redraws the frozen bitmap, then
                                                // handleTouchSelection updates selections and emits.
                                                toggleSelectionAt(x, y);
                                                handleTouchSelection(x, y);

                                                return true;
                                            }
                                        }
                                    }

                                    // A double tap off every entry unfreezes, repeating
                                    // unfreezeScanning's steps inline.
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


                                // Double taps are consumed even while arEnabled is false.
                                return true;


                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                // Single taps do not check arEnabled.
                                float x = e.getX();
                                float y = e.getY();

                                toggleSelectionAt(x, y);
                                handleTouchSelection(x, y);

                                return true;
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        } else {
            Log.e("FrozenImage", "❌ Frozen frame is null.");
        }


    }
    private boolean previewRunning = false;
    BKImage sourceImage;
    BKImage displayImage;
    Bitmap capturedBitmap = null;
    private final Map<String, BKLocation> trackedLocations = new HashMap<>();
    private boolean overlayImageAttached = false;
    private BKImage lastDecodedImage;

    /**
     * True while the preview runs, decoding or not; setters use it to choose live rather than
     * initial camera settings.
     */
    private boolean isActiveState() {
        return state == SyledexState.PREVIEW_ACTIVE || state == SyledexState.DECODING_ACTIVE;
    }

    /**
     * True only in CAMERA_READY, set by onCameraReady; startCamera and startScanning then move the
     * state on.
     */
    private boolean isCameraReady() {
        return state == SyledexState.CAMERA_READY;
    }

    /**
     * Replaces the live detector. Single taps select or deselect results in the interactive modes;
     * a double tap away from any visible result freezes the preview.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            private int currentDisplayDegrees() {
                Display d = SyledexView.this.getDisplay();
                return rotationToDegrees(d != null ? d.getRotation() : 0);
            }


            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                //  do nothing if barcode result limit exceeded
                if (!canAcceptMoreResults) return false;
                // Tap coordinates are in this view's space; locations are mapped using the last
                // decoded image size and the measured preview size.
                float tapX = e.getX();
                float tapY = e.getY();

                // The volatile field is read once so the whole loop works on one batch.
                Result[] results = currentResults;
                if (results == null || results.length == 0) return false;

                boolean found = false;
                for (int i = 0; i < results.length; i++) {
                    Result result = results[i];
                    BKLocation location = result.location;
                    boolean isVisible = false;
                    // A result is tappable only when its cache entry was visible on the last draw.
                    for (BarcodeCacheEntry entry : cacheEntries) {
                        if (entry == null || entry.textualData == null) continue;
                        if (entry.textualData.equals(results[i].textualData)) {
                            isVisible = entry.isVisible;
                            break;
                        }
                    }

                    if (isVisible && isTouchInsideLocation(tapX, tapY, location, imageWidth, imageHeight, measuredPreviewWidth, measuredPreviewHeight)) {

                        String barcodeValue = result.textualData;
                        found = true;

                        if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {

                            // Deselecting removes the first matching result from arResults and,
                            // for session-end emits, its thumbnail.
                            if (selectedTexts.contains(barcodeValue)) {
                                selectedTexts.remove(barcodeValue);
                                cachedTexts.remove(barcodeValue);
                                for (Iterator<Result> it = arResults.iterator(); it.hasNext(); ) {
                                    if (barcodeValue.equals(it.next().textualData)) {
                                        it.remove();
                                        break;
                                    }
                                }
                                if (config.arConfig.emitResultsAtSessionEndOnly) {
                                    Bitmap old = bitmapCache.remove(barcodeValue);
                                    if (old != null) bitmapPool.remove(old);
                                }
                            } else {
                                selectedTexts.add(barcodeValue);
                                playBeepOnSuccess();
                                arResults.add(results[i]);

                                // Equality test: with a limit of 3, the third selection blocks
                                // further taps.
                                if(config.arConfig.resultLimit == selectedTexts.size()){
                                    canAcceptMoreResults=false;
                                }

                                if (config.arConfig.emitResultsAtSessionEndOnly && !bitmapCache.containsKey(barcodeValue)) {
                                    try {
                                        if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {

                                            Bitmap full = BarcodeBitmaps.createThumbnail(lastImage);
                                            if (full != null && full.getWidth() > 0 && full.getHeight() > 0) {
                                                BKLocation thumbLoc = results[i].getLocationFromExtras("picture") != null ? results[i].getLocationFromExtras("picture") :
                                                        results[i].getLocationFromExtras("main") != null ? results[i].getLocationFromExtras("main") : results[i].location;
                                                if (thumbLoc != null && thumbLoc.points != null) {
                                                    Bitmap blurred = BarcodeBitmaps.cropBlurredRegion(full, thumbLoc.points, 10f, 0f, currentDisplayDegrees(), getContext());
                                                    if (blurred != null) {
                                                        bitmapCache.put(barcodeValue, blurred);
                                                        bitmapPool.add(blurred);
                                                        cachedTexts.add(barcodeValue);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Gesture", "Failed to build thumbnail for: " + barcodeValue, ex);
                                    }
                                }
                            }
                            // Runs after both select and deselect, so the callback gets the
                            // current selection.
                            handleResults(arResults,lastImage);
                        } else if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                            // emittedBarcodes toggles on every tap, independent of selectedTexts.
                            if (emittedBarcodes.contains(barcodeValue)) {
                                emittedBarcodes.remove(barcodeValue);
                            } else {
                                emittedBarcodes.add(barcodeValue);
                            }
                            if (selectedTexts.contains(barcodeValue)) {

                                selectedTexts.remove(barcodeValue);
                                removedResults.add(results[i]);
                                removeResultFromList(barcodeValue);
                                cachedTexts.remove(barcodeValue);

                                for (Iterator<Result> it = arResults.iterator(); it.hasNext(); ) {
                                    if (it.next().textualData.equals(barcodeValue)) {
                                        it.remove();
                                        break;
                                    }
                                }
                            } else {
                                selectedTexts.add(barcodeValue);
                                playBeepOnSuccess();
                                arResults.add(results[i]);
                                // Selected results also join pendingResults, which is what
                                // deliverResultsWithLimit emits below.
                                pendingResults.add(results[i]);


                                if (config.arConfig.emitResultsAtSessionEndOnly && !bitmapCache.containsKey(barcodeValue)) {
                                    try {
                                        if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {


                                            Bitmap full = BarcodeBitmaps.createThumbnail(lastImage);
                                            if (full != null && full.getWidth() > 0 && full.getHeight() > 0) {
                                                BKLocation thumbLoc = results[i].getLocationFromExtras("picture") != null ? results[i].getLocationFromExtras("picture") :
                                                        results[i].getLocationFromExtras("main") != null ? results[i].getLocationFromExtras("main") : results[i].location;
                                                if (thumbLoc != null && thumbLoc.points != null) {
                                                    Bitmap blurred = BarcodeBitmaps.cropBlurredRegion(full, thumbLoc.points, 10f, 0f, currentDisplayDegrees(), getContext());
                                                    if (blurred != null) {
                                                        bitmapCache.put(barcodeValue, blurred);
                                                        bitmapPool.add(blurred);
                                                        cachedTexts.add(barcodeValue);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Gesture", "Failed to build thumbnail for: " + barcodeValue, ex);
                                    }
                                }
                            }
                            if (config.arConfig.emitResultsAtSessionEndOnly && !selectedTexts.contains(barcodeValue)) {
                                Bitmap oldBitmap = bitmapCache.remove(barcodeValue);
                                if (oldBitmap != null) {
                                    bitmapPool.remove(oldBitmap);
                                }
                            }
                            // Emits the pending list, which can reach the limit and end the
                            // session.
                            deliverResultsWithLimit(pendingResults,lastImage);
                        }
                        // Only the first hit result is handled per tap.
                        break;
                    }
                }


                return found; // return true only if a result was tapped
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                float x = e.getX();
                float y = e.getY();

                // A double-tap freeze needs a continuous session with doubleTapToFreezeEnabled and
                // a live preview.
                if (!config.isCloseSessionOnResultEnabled()&&config.arConfig.doubleTapToFreezeEnabled){
                    if (!frozen) {

                        for (int i = 0; i < currentResults.length; i++) {
                            BKLocation location = currentResults[i].location;
                            boolean isVisible = false;
                            for (BarcodeCacheEntry entry : cacheEntries) {

                                if(entry==null){
                                    continue;
                                }
                                if(entry.textualData!=null&&entry.textualData.equals(currentResults[i].textualData)){
                                    isVisible = entry.isVisible;
                                    break;
                                }
                            }
                            if (isVisible) {


                                if (isTouchInsideLocation(x, y, location, imageWidth, imageHeight, measuredPreviewWidth, measuredPreviewHeight)) {

                                    // A double tap on a visible result is consumed without
                                    // freezing.
                                    return true;
                                }
                            }
                        }
                        // Inline freeze without freezeScanning's mode check; frozen stays false
                        // here.
                        arDecodeListener.pause();
                        stopOverlayLoop();
                        decodeTimeline = new ArrayList<>();
                        isBusy = false;
                        releaseScannerStats();
                        callbackEnabled = false;


                        if (isActiveState() || cameraOpen) {
                            state = SyledexState.PREVIEW_ACTIVE;
                            cameraReady = false;
                            overlayManager.removeLocationOverlay();
                            overlayManager.removeROIOverlay();
                            stopCameraAndHidePreview();
                            cameraManager.closeCamera();
                            cameraOpen = false;
                        }
                        captureFrozenFrame();
                        freezeRequested = true;
                        return true;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Answers any flash or zoom query that waited for the permission; each reference is cleared
     * after one answer.
     */
    private void notifyCallbacks() {
        notifyFlashAvailable(flashCallbackRef);
        notifyMaxZoomAvailable(maxZoomCallbackRef);
    }

    private void updateZoomIcon(boolean isZoomedOut, Integer tintColor) {
        // Off the main thread, the call reposts itself through zoomButton.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            zoomButton.post(() -> updateZoomIcon(isZoomedOut, tintColor));
            return;
        }

        // zoomInDrawable is shown when zoomed out and zoomOutDrawable when zoomed in.
        Drawable iconDrawable = isZoomedOut ? zoomInDrawable : zoomOutDrawable;

        if (iconDrawable != null) {
            Drawable mutableDrawable = iconDrawable.mutate();

            // With custom icons → apply the requested tint
            if (useCustomZoomIcons) {
                if (tintColor != null) {
                    mutableDrawable.setTint(tintColor);
                } else {
                    mutableDrawable.setTintList(null); // fallback in case no color passed
                }
            } else {
                // Otherwise → requested tint, white by default
                mutableDrawable.setTint(tintColor != null ? tintColor : Color.WHITE);
            }

            if (zoomButton != null) {
                zoomButton.setImageDrawable(mutableDrawable);
            }

        } else {
            // Fallback when the chosen drawable is null: isZoomedOut picks outline_zoom_out_24,
            // and false picks outline_zoom_in_24.
            int zoomIconRes = isZoomedOut ? R.drawable.outline_zoom_out_24 : R.drawable.outline_zoom_in_24;

            Drawable fetchedDrawable = ContextCompat.getDrawable(getContext(), zoomIconRes);
            if (fetchedDrawable != null) {
                Drawable mutableDrawable = fetchedDrawable.mutate();

                // No custom icon set → use the bundled one with the requested tint
                mutableDrawable.setTint(tintColor != null ? tintColor : Color.WHITE);

                if (zoomButton != null) {
                    zoomButton.setImageDrawable(mutableDrawable);
                }
            }
        }
    }

    private void removeOverlayView() {
        // Detaches the frozen view if attached; the static reference stays set.
        if (overlayImageView != null && overlayImageView.getParent() != null) {
            removeView(overlayImageView);
            overlayImageAttached=false;

        }
    }
    /**
     * Adds newly accepted results to pendingResults, builds their thumbnails for session-end
     * emits, and delivers through the limit logic unless this session has already emitted.
     */
    private void accumulateResults(Result[] newResults,BKImage image) {

        List<Result> toAdd = filterNewResults(newResults);

        pendingResults.addAll(toAdd);

        if (config.arConfig.emitResultsAtSessionEndOnly) {
            buildThumbnails(toAdd, image);
        }

        if (!toAdd.isEmpty() && !resultsEmitted) {
            deliverResultsWithLimit(pendingResults,image);
        }
    }

    void handleDecodedResults(Result[] results,BKImage image) {

        // Preview size and image size are refreshed on every call. onSingleTapUp passes them to
        // isTouchInsideLocation: imageWidth and imageHeight hold the image width and height,
        // measuredPreviewWidth and measuredPreviewHeight hold the preview's measured size.
        measuredPreviewWidth = previewContainer.getPreviewView().getMeasuredWidth();
        measuredPreviewHeight = previewContainer.getPreviewView().getMeasuredHeight();

        // A null image leaves the results unused and zeroes the stored image size.
        if (image != null) {
            imageWidth = image.width;
            imageHeight = image.height;
            lastDecodedImage = image;
            // Locations of known texts are updated in resultBatches before anything else.
            mergeResultLocations(results);
            
            // Results are used only while decoding; a batch with no locations is dropped.
            if (state == SyledexState.DECODING_ACTIVE) {
                BKLocation[] requiredLocations = BarcodeBitmaps.extractLocations(results);
                if (requiredLocations == null || requiredLocations.length == 0) {
                    Log.e("TouchEvent", "No barcode locations available.");
                    return;
                }

                // currentResults serves taps, lastImage serves thumbnails and emits, and
                // cachedResults serves the overlay loop.
                currentResults = results;
                lastImage = image;
                cachedResults = results;

                cachedResultsImage = image;
                for (Result result : results) {
                    if (result.textualData != null && !activeCodes.contains(result.textualData)) {
                        overlayResults.add(result);
                        activeCodes.add(result.textualData);
                    }
                }

                // Continuous AR sessions draw through the overlay loop; all other sessions go to
                // handleScanResults at once.
                if (config.arConfig.getARMode() != SyledexARMode.OFF && !config.isCloseSessionOnResultEnabled()) {

                    if (!overlayLoopRunning) {
                        startOverlayLoop();
                    }


                }else
                {
                    handleScanResults(results, image);
                }


                // Close-on-result drops to PREVIEW_ACTIVE so later frames are not decoded; the
                // beep is skipped only when MatchFilter found no match, and vibrateOnSuccess is
                // called either way.
                if (config != null && config.isCloseSessionOnResultEnabled()) {

                    state = SyledexState.PREVIEW_ACTIVE;
                    if (config.arConfig == null ||
                            config.arConfig.getARMode() != SyledexARMode.MatchFilter ||
                            hasMatchedResult(results)) {
                        playBeepOnSuccess();
                    }
                    vibrateOnSuccess();


                }
                isBusy = true;
            }


            // The stop task is re-posted for each batch, so the loop stops 500 ms after the last
            // one.
            callbackHandler.removeCallbacks(pendingAction);
            pendingAction = new Runnable() {
                @Override
                public void run() {
                   stopOverlayLoop();


                }
            };

            callbackHandler.postDelayed(pendingAction, 500);


        } else {
            imageWidth = 0;
            imageHeight = 0;
            lastDecodedImage = null;
            Log.w("SyledexView", "Received null decodedImage");
        }
    }
    /**
     * Keeps one entry per text across resultBatches. With batches [A, B] and [C] and incoming [B,
     * D], B's location in batch 0 is updated and [D] is appended as a new batch.
     */
    private void mergeResultLocations(Result[] results) {
        if (results == null || results.length == 0) return;

        Map<String, Integer> indexMap = new HashMap<>();

        for (int bi = 0; bi < resultBatches.size(); bi++) {
            Result[] batch = resultBatches.get(bi);
            for (Result r : batch) {
                if (r.textualData != null) {
                    // If a text appears in several batches the last one wins, since put
                    // overwrites.
                    indexMap.put(r.textualData, bi);
                }
            }
        }

        List<Result> newUniqueResults = new ArrayList<>();

        for (Result incoming : results) {
            Integer existingBatchIndex = incoming.textualData != null ? indexMap.get(incoming.textualData) : null;
            if (existingBatchIndex != null) {
                Result[] batchToUpdate = resultBatches.get(existingBatchIndex);

                // update only location
                for (int i = 0; i < batchToUpdate.length; i++) {
                    if (incoming.textualData.equals(batchToUpdate[i].textualData)) {
                        // Only the location changes; the stored result object stays the one first
                        // seen.
                        batchToUpdate[i].location = incoming.location;
                        break;
                    }
                }
            } else {

                newUniqueResults.add(incoming);
            }
        }
        if (!newUniqueResults.isEmpty()) {
            resultBatches.add(newUniqueResults.toArray(new Result[0]));
        }
    }
    /**
     * Crops thumbnails for new results within the first resultLimit pending results, or all
     * pending results when the limit is below 1. Each text is cropped once.
     */
    private void buildThumbnails(List<Result> newResults, BKImage image) {

        // Limit aligned thumbs to configured resultLimit
        if (config == null || config.arConfig == null) return;
        final int limit = config.arConfig.resultLimit;

        if (newResults == null || newResults.isEmpty() || image == null) return;
        if (image.pixels == null || image.pixels.length <= 1) return;

        // One full-frame bitmap is built and every crop comes from it.
        Bitmap full = BarcodeBitmaps.createThumbnail(image);
        if (full == null || full.getWidth() <= 0 || full.getHeight() <= 0) return;


        Set<String> allowed = new HashSet<>();
        if (pendingResults != null) {
            // Limit 2 with pending [A, B, C] allows A and B, so a new C gets no thumbnail.
            if (limit < 1) {
                for (Result r : pendingResults) {
                    if (r != null && r.textualData != null) allowed.add(r.textualData);
                }
            } else {
                int n = Math.min(limit, pendingResults.size());
                for (int i = 0; i < n; i++) {
                    Result r = pendingResults.get(i);
                    if (r != null && r.textualData != null) allowed.add(r.textualData);
                }
            }
        }

        for (Result r : newResults) {
            if (r == null || r.textualData == null) continue;
            if (!allowed.contains(r.textualData)) continue;
            if (bitmapCache.containsKey(r.textualData)) continue;

            BKLocation loc =
                    r.getLocationFromExtras("picture") != null ? r.getLocationFromExtras("picture") :
                            r.getLocationFromExtras("main")    != null ? r.getLocationFromExtras("main")    :
                                    r.location;
            if (loc == null || loc.points == null) continue;

            try {
                Bitmap blurred = BarcodeBitmaps.cropBlurredRegion(
                        full,
                        loc.points,
                        10f,
                        0f,
                        getDisplayRotationDegrees(),
                        getContext()
                );
                if (blurred != null) {
                    bitmapCache.put(r.textualData, blurred);
                    bitmapPool.add(blurred);
                }
            } catch (Exception ex) {
                Log.e("SyledexView", "Thumb build failed for: " + r.textualData, ex);
            }
        }
    }
    private Drawable flashOffDrawable = null;
    private long endTime = 0;

    /**
     * Shows the flash on or off icon, using custom drawables when set and tinted defaults
     * otherwise. A null tintColor tints the defaults white.
     */
    private void updateFlashIcon(boolean flashOn, Integer tintColor) {
        Drawable iconDrawable = flashOn
                ? (flashOnDrawable != null
                ? flashOnDrawable
                : ContextCompat.getDrawable(this.getContext(), R.drawable.outline_flash_on_24))
                : (flashOffDrawable != null
                ? flashOffDrawable
                : ContextCompat.getDrawable(this.getContext(), R.drawable.outline_flash_off_24));

        // Identity comparison: configured drawables are shown as configured; freshly loaded
        // resources get the tint.
        boolean shouldTint = (iconDrawable != flashOnDrawable && iconDrawable != flashOffDrawable);

        if (iconDrawable != null) {
            if (shouldTint) {
                int color = (tintColor != null) ? tintColor : Color.WHITE;
                iconDrawable = iconDrawable.mutate();
                iconDrawable.setTint(color);
            }
            // flashButton must exist here; each caller reaches this only after
            // configureFlashButton created it.
            flashButton.setImageDrawable(iconDrawable);
        }
    }

    /**
     * MatchFilter drawing: marks every entry invisible, then refreshes or creates one per result
     * with selection taken from isMatched, and draws all entries.
     */
    private void updateOverlayResults(Syledex.Result[] results, Syledex.BKImage image) {
        if (results == null || results.length == 0 || image == null) return;
        final long now = System.currentTimeMillis();

        for (BarcodeCacheEntry e : cacheEntries) {
            if (e == null) continue;
            e.isVisible = false;
            e.positionsChanged = false;
        }

        for (Syledex.Result result : results) {
            if (result == null || result.textualData == null || result.location == null || result.location.points == null) {
                continue;
            }

            // With displayOnlyMatchedResults, unmatched results leave their entries invisible.
            if (config.arConfig.displayOnlyMatchedResults && !result.isMatched) continue;

            boolean found = false;
            for (BarcodeCacheEntry entry : cacheEntries) {
                if (entry != null && entry.textualData != null && entry.textualData.equals(result.textualData)) {
                    entry.isVisible = true;

                    if (entry.currentLocation != null
                            && entry.currentLocation.points != null
                            && entry.currentLocation.points.length > 1
                            && result.location.points.length > 1) {

                        // Movement is detected from the first two corners only.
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

                    entry.isSelected = result.isMatched;
                    found = true;
                    break;
                }
            }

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

        overlayManager.drawResultsLocationsAR(image.width, image.height, measuredPreviewWidth, measuredPreviewHeight, cacheEntries, results,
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
     * Shared by every constructor: creates the camera manager, applies attributes, builds the
     * preview container with its touch routing, and creates the overlay manager and the three
     * decode listeners.
     */
    private void initView(Context context, AttributeSet attrs) {
        mainHandler = new Handler(Looper.getMainLooper());
        state = SyledexState.CAMERA_NOT_READY;
        // Created before setAttributeValuesOrDefault, whose setters call it.
        cameraManager = BKDCameraUtils.createBKDCameraManager(context, forceLegacyCamera, this, this);

        cameraStartPending = false;
        scanStartPending = false;
        setAttributeValuesOrDefault(attrs);

        previewContainer = new CameraParamsProvider(context);
        previewContainer.setVisibility(View.INVISIBLE);
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // config has to be set before the first touch; arConfig is read without a null
                // check.
                scaleGestureDetector.onTouchEvent(event);

                SyledexARMode mode = config.arConfig.arMode;

                if (mode == SyledexARMode.OFF ||
                        mode == SyledexARMode.NonInteractive ||
                        mode == SyledexARMode.MatchFilter) {
                    // Ignore gestures in these modes
                    return true;
                }

                // Taps reach the live detector only while decoding.
                if (state == SyledexState.DECODING_ACTIVE) {
                    gestureDetector.onTouchEvent(event);
                }

                return true;
            }
        });

        previewContainer.getSurfaceView().getHolder().addCallback(this);
        addView(previewContainer);

        if (context instanceof Activity) {
            // Only an Activity context provides the content view whose layout changes drive
            // orientation updates.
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

                // A current zoom of 2.0 and a pinch factor of 1.1 give 2.2, which is applied only
                // between 1.0 and the camera's maximum.
                float newZoom = cameraManager.getCurrentZoomState() * detector.getScaleFactor();
                cameraManager.getCameraParams();

                if (newZoom >= 1f && newZoom <= cameraManager.getMaxCameraZoom()) {
                    if (newZoom != cameraManager.getCurrentZoomState()) {
                        cameraManager.setCameraZoom(newZoom);
                        currentZoom = newZoom;

                        // Below 1.03 counts as not zoomed in, whatever baseZoom is.
                        if (currentZoom >= 1.03) {
                            if (currentZoom > baseZoom) {
                                zoomedIn = true;
                                updateZoomIcon(false, zoomTintColor);
                            } else {
                                zoomedIn = false;
                                updateZoomIcon(true, zoomTintColor);
                            }
                        } else {
                            zoomedIn = false;
                            updateZoomIcon(true, zoomTintColor);
                        }
                    }
                }

                return true;
            }
        });

        overlayManager = new BKDOverlayManager(previewContainer);
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        decodeTimeline = new ArrayList<DateStringPair<Date, String>>();
        // Each listener gets a soft reference to this view rather than a strong one.
        asyncDecodeListener = new BKImageDecodeListener(new SoftReference<>(this));
        arDecodeListener = new ImageDecodeListener(new SoftReference<>(this));
        resultListener = new BKDResultListener(new SoftReference<>(this));
    }

    /**
     * Frozen-view tap handler: acts on the first frozen entry under the tap.
     */
    private void handleTouchSelection(float x, float y) {
        if (arVisibleEntries == null || cacheEntries == null) {
            return;
        }

        for (BarcodeCacheEntry entry : arVisibleEntries) {
            if (entry.currentLocation == null) continue;
            if (!isTouchInsideLocation(x, y, entry.currentLocation,
                    previousImage.width, previousImage.height,
                    measuredPreviewWidth, measuredPreviewHeight)) continue;

            final String tappedKey = entry.textualData;

            if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                if (emittedBarcodes.contains(tappedKey)) {
                    emittedBarcodes.remove(tappedKey);
                } else {
                    emittedBarcodes.add(tappedKey);
                }

                // The tapped text is looked up in the last live batch; without a match, a bare
                // result holding only the text is used.
                Syledex.Result result = null;
                for (Syledex.Result r : currentResults) {
                    if (r.textualData.equals(tappedKey)) {
                        result = r;
                        break;
                    }
                }
                if (result == null) {
                    result = new Syledex.Result();
                    result.textualData = tappedKey;
                }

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
                        if (!bitmapCache.containsKey(entry.textualData)) {
                            try {
                                Syledex.BKImage image = lastImage;

                                if (image != null && image.pixels != null && image.pixels.length > 1) {
                                    Bitmap fullFrame = BarcodeBitmaps.createThumbnail(image);

                                    if (fullFrame != null && fullFrame.getWidth() > 0 && fullFrame.getHeight() > 0) {
                                        Syledex.BKLocation cropLoc = null;
                                        // For the tapped result, the "picture" extra location is
                                        // preferred, then "main", then the plain location.
                                        for (Syledex.Result res : currentResults) {
                                            if (!tappedKey.equals(res.textualData)) continue;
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

                // As with live taps, InteractiveEnabled ends by emitting pendingResults through
                // the limit logic.
                deliverResultsWithLimit(pendingResults, lastImage);
                return;
            }

            // InteractiveDisabled flips the matching live cache entry, updates selections and
            // thumbnails, and rebuilds arResults.
            if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {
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
                                            if (!tappedKey.equals(r.textualData)) continue;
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

                // Rebuilt in overlayResults order, with locations copied from the last live batch.
                arResults.clear();
                for (Syledex.Result r : overlayResults) {
                    if (selectedTexts.contains(r.textualData)) {
                        for (Syledex.Result cur : currentResults) {
                            if (cur.textualData.equals(r.textualData)) {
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
     * Non-AR or close-on-result path: updates the cache, gathers locations, then either emits at
     * once and pauses, or filters duplicates through processScanResults.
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

        // Extra locations are gathered for every result, in the order signature, picture,
        // document, main.
        String[] sources = new String[]{"signature", "picture", "document", "main"};
        for (String name : sources) {
            for (Syledex.Result r : results) {
                Syledex.BKLocation loc = r.getLocationFromExtras(name);
                if (loc != null) locations.add(loc);
            }
        }

        // The first result's location is appended again after the extras, so it can appear twice.
        if (results[0].location != null) {
            locations.add(results[0].location);
        }

        final Syledex.BKLocation[] allLocations = locations.toArray(new Syledex.BKLocation[0]);

        // With close-on-result, the pause and the callback run when the location animation starts.
        if (config.isCloseSessionOnResultEnabled()) {
            animationListener = new BKDAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    pauseScanning();
                    dispatchResultCallback(results, allLocations, image);
                }
            };
        }

        if (config.isLocationInPreviewEnabled() && allOpLoc != null && allOpLoc.length > 0 && image != null) {
            int viewWidth = previewContainer.getSurfaceView().getMeasuredWidth();
            int viewHeight = previewContainer.getSurfaceView().getMeasuredHeight();

            // Lines are drawn here for duplicates mode or close-on-result; otherwise
            // processScanResults draws them after filtering.
            if (config.getShowDuplicatesLocations() || config.isCloseSessionOnResultEnabled()) {
                overlayManager.drawResultsLocations(image.width, image.height, viewWidth, viewHeight, allLocations,
                        config.getLocationLineColor(), config.getLocationLineWidth(), animationListener);
            }

            if (!config.isCloseSessionOnResultEnabled()) {
                processScanResults(results, allLocations, image, allLocations, animationListener);
            }
        } else {
            // Without a location overlay, close-on-result pauses and emits immediately.
            if (config.isCloseSessionOnResultEnabled()) {
                pauseScanning();
                dispatchResultCallback(results, allLocations, image);
            } else {
                processScanResults(results, allLocations, image, allLocations, animationListener);
            }
        }
    }

    /**
     * Called on camera ready and on camera failure. The pending flags are cleared afterwards
     * whatever happened, so a deferred start gets one attempt.
     */
    private void restoreScanning() {
        notifyCallbacks();

        if (isCameraReady()) {
            // A paused session with a config resumes scanning. Otherwise the camera is started
            // only if cameraStartPending was set.
            if (scanStartPending && config != null) {
                startScanning(resultCallbackRef.get());
            } else if (cameraStartPending) {
                startCamera();
            }
        }

        scanStartPending = false;
        cameraStartPending = false;
    }

    /**
     * Result-limit drawing: the first resultLimit pending results that are alive and not yet
     * emitted are drawn selected; emitted ones still alive are drawn too; all others are left out
     * of the draw.
     */
    private void updateArCacheAndDraw(Syledex.Result[] results, Syledex.BKImage frame) {
        // Legacy path: if ARConfig missing or disabled, just draw
        if (config == null || config.arConfig == null || config.arConfig.resultLimit < 1) {
            drawArOverlay(results, frame);
            return;
        }


        final long now = System.currentTimeMillis();
        final int limit = Math.max(0, config.arConfig.resultLimit);
        final long disappearMs = Math.max(0, config.arConfig.resultDisappearanceDelayMs);

        // Reset visibility each frame
        for (BarcodeCacheEntry bc : cacheEntries) {
            // Selection is recomputed each tick, so nothing carries over from the previous draw.
            bc.isVisible = false;
            bc.positionsChanged = false;
            bc.isSelected = false;
        }

        // Upsert results -> visibility + location/type + lastDetectedTime
        if (results != null) {
            for (Syledex.Result r : results) {
                boolean found = false;
                for (BarcodeCacheEntry bc : cacheEntries) {
                    if (bc.textualData != null && bc.textualData.equals(r.textualData)) {
                        found = true;
                        bc.isVisible = true;
                        if (bc.currentLocation != null && bc.currentLocation.points != null && r.location != null && r.location.points != null &&
                                bc.currentLocation.points.length >= 2 && r.location.points.length >= 2) {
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
                    BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                    newEntry.textualData = r.textualData;
                    newEntry.targetLocation = newEntry.currentLocation = r.location;
                    newEntry.lastDetectedTime = now;
                    newEntry.barcodeType = r.barcodeTypeName;
                    newEntry.isVisible = true;
                    newEntry.shouldAnimate = true;
                    newEntry.positionsChanged = true;
                    cacheEntries.add(newEntry);
                }
            }
        }


        HashSet<String> newSelectable = new HashSet<>();
        HashSet<String> newNotAnimating = new HashSet<>();

        // Build a quick lookup of the set that’s allowed to appear this frame

        HashSet<String> allowedToShow = new HashSet<>();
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
            // An entry stays alive for resultDisappearanceDelayMs after its last detection. With a
            // 500 ms delay and a last sighting 300 ms ago, it is alive though absent from this
            // batch.
            boolean withinWindow = now - bc.lastDetectedTime <= disappearMs;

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

        // Emitted entries are listed first, then selectable ones; the results follow the same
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


        overlayManager.drawResultsLocationsAR(frame.width, frame.height, measuredPreviewWidth, measuredPreviewHeight, entriesForOverlay, resultsForOverlay, config.arConfig.nonSelectedLocationLineColor,config.arConfig.nonSelectedLocationLineWidth, null, config.arConfig.resultDisappearanceDelayMs, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, config.arConfig.locationTransitionSpeed, config.arConfig.overlayRefresh, config.arConfig.headerTextFormat);
    }

    /**
     * Builds the location list and delivers without any limit logic.
     */
    private void deliverConsideredResults(List<Syledex.Result> consideredResults, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            dispatchResultCallback(consideredResults.toArray(new Syledex.Result[0]), null, image);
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
            Syledex.Result firstResult = consideredResults.get(0);
            String[] keys = {"signature", "picture", "document", "main"};
            for (String key : keys) {
                Syledex.BKLocation loc = firstResult.getLocationFromExtras(key);
                if (loc != null) listToCache.add(loc);
            }
            if (firstResult.location != null) listToCache.add(firstResult.location);
        }

        deliverResults(consideredArray, listToCache.toArray(new Syledex.BKLocation[0]), image, null, null);

    }

    // Maps the location's points from image to view coordinates for the current rotation
    // and tests whether the touch point falls inside them.
    private boolean isTouchInsideLocation(float ex, float ey, Syledex.BKLocation loc, int imageW, int imageH, int previewW, int previewH) {

        // Without a display no tap can hit.
        Display display = getDisplay();
        if (display == null) return false;
        int rotation = display.getRotation();

        // Portrait rotations scale image width onto the preview height (previewH), landscape ones
        // onto the preview width (previewW). For example, imageW 1920 and previewH 2400 give a scale
        // of 1.25.
        final float scaleFactor = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? (float) previewH / imageW : (float) previewW / imageW;
        // The preview can be larger than this view and centred on it, so half the overflow is
        // subtracted. For example, previewW 1350 and width 1080 shift x by 135.
        final float offsetXDrawing = (previewW - getWidth()) / 2f;
        final float offsetYDrawing = (previewH - getHeight()) / 2f;

        float[] xs = new float[4];
        float[] ys = new float[4];

        // Four corner points are required; each rotation maps the image axes onto the view axes
        // differently.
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
                    // ROTATION_0 with imageH 1080, scale 1.25 and no offset maps point (400, 80)
                    // to x = 1000 × 1.25 = 1250 and y = 500.
                    xs[i] = (imageH - loc.points[i].y) * scaleFactor - offsetXDrawing;
                    ys[i] = loc.points[i].x * scaleFactor - offsetYDrawing;
                    break;
            }
        }


        // TIGHT and NONE test the exact quadrilateral; other location types test its bounding box
        // widened by 20 px.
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
            // The clip region is the path's bounds, so setPath keeps the whole polygon.
            region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

            return region.contains((int) ex, (int) ey);
        } else {
            float minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
            float maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
            float minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
            float maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
            float slop = 20f;
            return ex >= minX - slop && ex <= maxX + slop && ey >= minY - slop && ey <= maxY + slop;
        }
    }

    /**
     * Delivers pending results under resultLimit: below 1 without session-end emits, everything;
     * with session-end emits, nothing until the limit; otherwise everything until the limit, then
     * the first resultLimit results and the session ends.
     */
    private void deliverResultsWithLimit(List<Syledex.Result> consideredResults, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            dispatchResultCallback(consideredResults.toArray(new Syledex.Result[0]), null, image);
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
            Syledex.Result firstResult = consideredResults.get(0);
            String[] keys = {"signature", "picture", "document", "main"};
            for (String key : keys) {
                Syledex.BKLocation loc = firstResult.getLocationFromExtras(key);
                if (loc != null) listToCache.add(loc);
            }
            if (firstResult.location != null) listToCache.add(firstResult.location);
        }

        Syledex.BKLocation[] convertLocationList = listToCache.toArray(new Syledex.BKLocation[0]);

        if ((!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1)) {
            deliverResults(consideredArray, convertLocationList, image, null, null);
            return;
        }

        int resultLimit = config.arConfig.resultLimit;
        if (config.arConfig.emitResultsAtSessionEndOnly) {

            // Limit 3 with two pending results: no emit. With three: emit those three, hide the
            // preview and reset 400 ms later.
            if (consideredArray.length >= resultLimit && resultLimit > 0) {
                final Syledex.Result[] rangedResults = java.util.Arrays.copyOfRange(consideredArray, 0, resultLimit);


                final java.util.Set<String> rangedKeys = new java.util.HashSet<>();
                for (Syledex.Result r : rangedResults) {
                    if (r == null) continue;
                    String td = r.textualData != null ? r.textualData : "";
                    String tp = r.barcodeTypeName != null ? r.barcodeTypeName : "";
                    // The key joins text and type, so equal texts of different types stay
                    // distinct.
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


                // Feeds the session-end thumbnails in dispatchResultCallback.
                this.latestResults = cachedMatches.toArray(new Syledex.Result[0]);


                Syledex.BKLocation[] selectedLocation = null;
                if (convertLocationList != null && convertLocationList.length > 0) {
                    // Only the last collected location is passed on.
                    selectedLocation = new Syledex.BKLocation[]{convertLocationList[convertLocationList.length - 1]};
                }
                deliverResults(rangedResults, selectedLocation, image, null, null);
                stopCameraAndHidePreview();
                resultsEmitted = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> resetScanning(), 400);
            }
        } else {
            // copyOfRange pads with nulls when fewer results exist, but the array is used only
            // once the limit is reached.
            final Syledex.Result[] rangedResults = java.util.Arrays.copyOfRange(consideredArray, 0, config.arConfig.resultLimit);
            Syledex.BKLocation[] selectedLocation = null;
            if (convertLocationList != null && convertLocationList.length > 0) {
                selectedLocation = new Syledex.BKLocation[]{convertLocationList[convertLocationList.length - 1]};
            }
            if (consideredArray.length >= resultLimit) {
                deliverResults(rangedResults, selectedLocation, image, null, null);
                stopCameraAndHidePreview();
                resultsEmitted = true;
                // emittedBarcodes is cleared here at once, while the session-end path clears it
                // after its dispatch.
                emittedBarcodes.clear();
                new Handler(Looper.getMainLooper()).postDelayed(() -> resetScanning(), 400);
            } else {
                deliverResults(consideredArray, convertLocationList, image, null, null);
            }
        }
    }

    /**
     * Flips the first frozen entry under the tap and redraws the frozen bitmap from previousImage
     * with the stored rotation and frame size.
     */
    private void toggleSelectionAt(float ex, float ey) {
        for (BarcodeCacheEntry bc : arVisibleEntries) {
            if (bc.currentLocation == null) continue;

            if (isTouchInsideLocation(ex, ey, bc.currentLocation, previousImage.width, previousImage.height, measuredPreviewWidth, measuredPreviewHeight)) {
                bc.isSelected = !bc.isSelected;

                List<Syledex.Result[]> resultsToShow = new ArrayList<>(resultBatches);
                // must coordinate the results with the positions.
                cachedOverlayBitmap = BarcodeBitmaps.createAnnotatedImage(resultsToShow,
                        previousImage, arVisibleEntries,
                        frozenRotation,
                        frozenFrameWidth,
                        frozenFrameHeight,
                        config.arConfig.nonSelectedLocationLineColor, config.arConfig.nonSelectedLocationLineWidth, config.arConfig.selectedLocationColor,
                        config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight,
                        config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, getWidth(), getHeight(),measuredPreviewWidth, measuredPreviewHeight, config.arConfig.headerTextFormat, config.getSyledexResolution());


                overlayImageView.setImageBitmap(cachedOverlayBitmap);
                break;
            }
        }
    }

    /**
     * Updates the AR cache entries and draws AR overlays.
     * New cache entries start out selected.
     */
    private void drawArOverlay(Syledex.Result[] results, Syledex.BKImage image) {

        // The resync after the upsert overrides that start value: an entry is drawn selected
        // exactly when its text is in selectedTexts.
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
                measuredPreviewWidth,
                measuredPreviewHeight,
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
        // previewFrameReceived uses this to decide whether OCR must share frames with barcode
        // decoding; OCRText is not among the checked flags.
        if (config == null) return false;

        return config.Aztec.enabled || config.AztecCompact.enabled || config.QR.enabled ||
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
    }

    /**
     * Converts a three-plane Image into NV21: the Y plane followed by interleaved V and U bytes. A
     * 640×480 frame gives 307200 Y bytes plus 2 × 76800 chroma bytes, 460800 in all.
     */
    private static byte[] yuvImageToNv21(final Image image) {
        long startTime = System.nanoTime();

        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = width * height / 4;

        byte[] nv21 = new byte[ySize + uvSize * 2];

        final ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        final ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        final ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int rowStride = image.getPlanes()[0].getRowStride();
        int uRowStride = image.getPlanes()[1].getRowStride();
        int pixelStride = image.getPlanes()[1].getPixelStride();

        // Copy Y
        if (rowStride == width) { // likely no padding
            yBuffer.position(0);
            yBuffer.get(nv21, 0, ySize);
        } else {
            int pos = 0;
            for (int row = 0; row < height; row++) {
                yBuffer.position(row * rowStride);
                yBuffer.get(nv21, pos, width);
                pos += width;
            }
        }

        // Copy UV
        int pos = ySize;
        int chromaHeight = height / 2;
        int chromaWidth = width / 2;

        // The row copy relies on the V plane buffer holding interleaved V and U bytes, as Android
        // camera YUV_420_888 buffers with pixel stride 2 commonly do, so width bytes from it form
        // one NV21 chroma row.
        if (pixelStride == 2) {
            // Semi-planar chroma
            for (int row = 0; row < chromaHeight; row++) {
                int vRowStart = row * uRowStride;
                vBuffer.position(vRowStart);
                // The last row may stop short of width bytes; it is then rebuilt pixel by pixel
                // from both planes.
                int rowRemaining = Math.min(width, vBuffer.remaining());
                if (rowRemaining == width) {
                    vBuffer.get(nv21, pos, width);
                    pos += width;
                } else {
                    // fallback per-pixel
                    for (int col = 0; col < chromaWidth; col++) {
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
    /**
     * Posted to the main thread; the field is cleared even if the callback was collected.
     */
    private void notifyMaxZoomAvailable(SoftReference<MaxZoomAvailableCallback> localRef) {
        if (localRef != null) {
            mainHandler.post(() -> {
                MaxZoomAvailableCallback cb = localRef.get();
                if (cb != null) {
                    cameraManager.getCameraParams();
                    cb.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
                }
                maxZoomCallbackRef = null;
            });
        }
    }

    /**
     * Same location gathering as handleResults without limit handling; stopScanning uses it for
     * the session-end emit.
     */
    private void dispatchResults(List<Syledex.Result> decodedResults, Syledex.BKImage image) {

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

        deliverResults(resultsArray, allLocations.toArray(new Syledex.BKLocation[0]), image,
                null, null);

    }

    /**
     * Returns results whose text is in neither pendingResults nor removedResults. Duplicates
     * within the same batch both pass, since the filtered list itself is not checked.
     */
    private List<Syledex.Result> filterNewResults(Syledex.Result[] results) {
        List<Syledex.Result> filteredResults = new ArrayList<>();
        if (results == null || results.length == 0) return filteredResults;

        for (Syledex.Result res : results) {
            boolean isDuplicate = false;
            // Check for the same result in pending list
            for (Syledex.Result pendingItem : pendingResults) {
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

            // Accepted texts join selectedTexts and beep, except unmatched MatchFilter results,
            // which are accepted silently.
            selectedTexts.add(res.textualData);

            if (config != null && config.arConfig != null &&
                    config.arConfig.getARMode() == SyledexARMode.MatchFilter) {
                if (!res.isMatched) {
                    continue;
                }
            }

            // Signal each newly accepted code
            playBeepOnSuccess();
        }
        return filteredResults;
    }

    /**
     * Results pass filterRecentResults with threshold 0; an empty outcome still calls back with an
     * empty array. Outside AR with duplicate locations hidden, lines are drawn after the callback.
     */
    private void deliverResults(
            Syledex.Result[] decodedResults,
            Syledex.BKLocation[] mainResultsLocations,
            Syledex.BKImage image,
            Syledex.BKLocation[] allDisplayLocations,
            BKDAnimationListener animationListener
    ) {
        Syledex.Result[] resultsToReport = BarcodeBitmaps.filterRecentResults(decodeTimeline, decodedResults, 0);
        if (resultsToReport.length > 0) {
            vibrateOnSuccess();
            dispatchResultCallback(resultsToReport, mainResultsLocations, image);

            boolean shouldDraw = config.arConfig.arMode == SyledexARMode.OFF
                    && !config.getShowDuplicatesLocations();

            if (shouldDraw) {
                overlayManager.drawResultsLocations(
                        image.width, image.height, measuredPreviewWidth, measuredPreviewHeight,
                        allDisplayLocations != null ? allDisplayLocations : mainResultsLocations,
                        config.getLocationLineColor(), config.getLocationLineWidth(),
                        animationListener
                );
            }
        } else if (resultsToReport.length == 0) {
            dispatchResultCallback(new Syledex.Result[0], mainResultsLocations, image);
        }
    }

    /**
     * Draws AR (Augmented Reality) location overlays for detected barcodes
     * Uses the AR cache to show animated barcode locations; new entries start unselected
     */
    private void drawArLocations(Syledex.Result[] results, Syledex.BKImage image) {

        // InteractiveDisabled drawing; selection follows selectedTexts, which taps and
        // selectVisibleBarcodes change in this mode.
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
                        if (!e.currentLocation.points[0].equals(r.location.points[0]))
                            posChanged = true;

                        if (!e.currentLocation.points[1].equals(r.location.points[1]))
                            posChanged = true;

                        if (posChanged) {
                            e.positionsChanged = true;
                        }
                    }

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
                    measuredPreviewWidth,
                    measuredPreviewHeight,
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
        for (Syledex.Result result : results) {
            if (result != null && result.isMatched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Camera parameters are refreshed before asking about the flash.
     */
    private void notifyFlashAvailable(SoftReference<FlashAvailableCallback> localRef) {
        if (localRef != null) {
            mainHandler.post(() -> {
                FlashAvailableCallback cb = localRef.get();
                if (cb != null) {
                    cameraManager.getCameraParams();
                    cb.onFlashAvailable(cameraManager.isFlashAvailable());
                }
                // The reference is dropped after the first run, so later notifications do not
                // fire the flash callback again.
                flashCallbackRef = null;
            });
        }
    }

    /**
     * Emits a selection under limit rules: session-end mode emits once the limit is reached and
     * then continues or resets; otherwise the list is delivered every time, and reaching the limit
     * continues or stops the session.
     */
    private void handleResults(List<Syledex.Result> decodedResults, Syledex.BKImage image) {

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

            if (arConfiguration.emitResultsAtSessionEndOnly) {

                if (resultsArray.length >= limit && limit > 0) {
                    final Syledex.Result[] resultsToEmit = Arrays.copyOfRange(resultsArray, 0, limit);

                    final Syledex.BKLocation[] mainLoc;
                    if (masterLocations != null && masterLocations.length > 0) {
                        mainLoc = new Syledex.BKLocation[] { masterLocations[masterLocations.length - 1] };
                    } else {
                        mainLoc = null;
                    }
                    // The session is continued or reset before deliverResults runs.
                    if (config.arConfig.continueScanningOnLimit) {
                        this.clearCachesDelayed(250);
                        unfreezeScanning();
                    } else {
                        resetScanning();
                    }

                    deliverResults(resultsToEmit, mainLoc, image, null, null);
                }
            } else {

                if (resultsArray.length >= limit) {
                    if (config.arConfig.continueScanningOnLimit) {
                        this.clearCachesDelayed(250);
                        unfreezeScanning();
                    } else {
                        // stopScanning runs before this batch is delivered.
                        stopScanning();
                    }
                }

                deliverResults(resultsArray, masterLocations, image, null, null);
            }
        } else { // No result limit
            deliverResults(resultsArray, masterLocations, image, null, null);
        }
    }

    /**
     * The clearing runs on the main looper after the delay, after handleResults has already
     * delivered its array.
     */
    private void clearCachesDelayed(long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cacheEntries.clear();
            arVisibleEntries.clear();
            selectedTexts.clear();
            arResults.clear();
            pendingResults.clear();
            removedResults.clear();
            cachedTexts.clear();
            canAcceptMoreResults = true;
        }, delayMillis);
    }
    private int frameHeight;
    private int lastFrameWidth;
    private int lastFrameHeight;
    private int lastViewHeight;
    private int lastRotation;

    /**
     * Builds the image result and thumbnails for the given results and forwards them
     * to the result callback.
     */
    private void dispatchResultCallback(
            Syledex.Result[] results,
            Syledex.BKLocation[] locations,
            Syledex.BKImage image
    ) {
        // emitEndOnly selects the session-end thumbnail rules below.
        boolean emitEndOnly = config != null
                && config.arConfig != null
                && config.arConfig.emitResultsAtSessionEndOnly;

        // AR sessions dispatch on decodeExecutor; non-AR sessions dispatch on the calling thread.
        if (config.arConfig.arMode != SyledexARMode.OFF) {

            if (resultCallbackRef.get() != null) {

                // Image result (AR per-frame)
                if (config != null && config.arConfig.imageResultEnabled && image != null) {

                    int rotation = 0;
                    Display display = getDisplay();
                    if (display != null)
                        rotation = display.getRotation();

                    int previewWidth = previewContainer.getPreviewView().getMeasuredWidth();
                    int previewHeight = previewContainer.getPreviewView().getMeasuredHeight();

                    final int frameW = image.width, frameH = image.height;

                    byte[] data = image.pixels;
                    if (data != null && data.length > 1) {

                        // Records the frame state and gathers the entries to draw on the image
                        // result.
                        if (config.isLocationInImageResultEnabled()) {
                            // Remember the frame state this image was taken with
                            lastFrameHeight = frameHeight;
                            lastFrameWidth = frameWidth;
                            previousImage = lastFrameImage;
                            lastMeasuredHeight = previewHeight;
                            lastMeasuredWidth = previewWidth;
                            lastViewWidth = getWidth();
                            lastViewHeight = getHeight();
                            lastRotation = rotation;

                            barcodeHistory.clear();
                            // Frozen sessions draw the entries captured at freeze time.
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
                                        // A copy is added once per matching current result.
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
                            // Falls back to the overlay loop's batch when currentResults gives no
                            // texts.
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
                            // MatchFilter builds entries from results in the current batch, one
                            // per text, selected when matched.
                            if (isMatchFilterMode) {
                                boolean onlyMatched = config.arConfig.displayOnlyMatchedResults;
                                Set<String> addedByText = new HashSet<>();

                                if (results != null) {
                                    for (Syledex.Result res : results) {
                                        if (res == null || res.textualData == null) continue;

                                        if (onlyMatched && !res.isMatched) continue;
                                        if (!currentTexts.contains(res.textualData)) continue;
                                        if (!addedByText.add(res.textualData)) continue;

                                        Syledex.BKLocation loc =
                                                res.getLocationFromExtras("picture") != null
                                                        ? res.getLocationFromExtras("picture")
                                                        : res.getLocationFromExtras("main") != null
                                                        ? res.getLocationFromExtras("main")
                                                        : res.location;

                                        if (loc == null || loc.points == null || loc.points.length == 0) continue;

                                        BarcodeCacheEntry noCache = new BarcodeCacheEntry();
                                        noCache.textualData = res.textualData;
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
                                // Other modes use cached entries for texts found in both the
                                // results and the current batch, and build selected entries from
                                // the results only if none qualify.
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

                            if (!displayEntries.isEmpty()) {
                                final int finalRotation = rotation;
                                final boolean finalIsMatchFilterMode = isMatchFilterMode;
                                
                                // Built on decodeExecutor ahead of the dispatch queued below, so
                                // the callback sees this bitmap.
                                decodeExecutor.execute(() -> {
                                    List<Syledex.Result[]> batchesCopy = new ArrayList<>(resultBatches);
                                    
                                    this.capturedBitmap = BarcodeBitmaps.createAnnotatedImageWithDarkening(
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
                                    displayEntries.clear();
                                });
                            }
                            else {
                                // No entry qualified, so the overlay is drawn without locations,
                                // using the plain location line settings rather than the AR
                                // colours. It is written on decodeExecutor too, so an annotation
                                // task queued by an earlier call cannot overwrite it afterwards.
                                final int finalRotation = rotation;
                                decodeExecutor.execute(() -> this.capturedBitmap = BarcodeBitmaps.createRotatedOverlay(
                                        image,
                                        finalRotation,
                                        getWidth(),
                                        getHeight(),
                                        previewWidth,
                                        previewHeight,
                                        null,
                                        config.getLocationLineColor(),
                                        config.getLocationLineWidth()));
                            }


                        } else {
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
                        this.capturedBitmap = null;
                    }
                } else {
                    this.capturedBitmap = null;
                }

                // capturedBitmap is cleared when no image result is built, so when the image result
                // is off or the frame has no pixels, no bitmap from an earlier call is sent.
                Context context = getContext();
                // Without thumbnails only the image result is sent
                if (!config.arConfig.barcodeThumbnailOnResult) {
                    // The dispatch reads capturedBitmap when it runs, after any bitmap task queued
                    // before it.
                    decodeExecutor.execute(() ->
                            BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results,null, capturedBitmap));
                    return;
                }

                // Barcode thumbnail path
                if (image == null || image.pixels == null || image.pixels.length <= 1) return;
                Bitmap barcodeMain = BarcodeBitmaps.createThumbnail(image);
                if (barcodeMain == null || barcodeMain.getWidth() <= 0 || barcodeMain.getHeight() <= 0) return;

                List<Bitmap> thumbs = new ArrayList<>();

                // Point source: picture extra, then main extra, then the result location, skipping
                // any without points.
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

                // Session-end InteractiveDisabled emits one thumbnail, for the last result.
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
                    Syledex.Result[] buf = latestResults != null ? latestResults : new Syledex.Result[0];

                    for (Syledex.Result r : buf) {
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
                    // Live emits crop only texts not yet in cachedTexts, so each code gets one
                    // thumbnail per session.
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
                                    cachedTexts.add(r.textualData); // only add to cache on success
                                }
                            } catch (Exception e) {
                                Log.e("ResultCallbackError", "Error handling result: " + r.textualData, e);
                            }
                        }
                    }
                }

                Bitmap[] thumbArray = thumbs.toArray(new Bitmap[0]);
                // Snapshot taken before the async dispatch; the task clears the pool afterwards.
                Bitmap[] histSnapshot = bitmapPool.toArray(new Bitmap[0]);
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
            // Non-AR: the overlay image shows locations only when location in image results is
            // enabled.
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
                    // Missing pixels end the call without a callback when thumbnails are on.
                    if (image == null || image.pixels == null || image.pixels.length <= 1) return;
                    Bitmap barcodeMain = BarcodeBitmaps.createThumbnail(image);
                    if (barcodeMain == null || barcodeMain.getWidth() <= 0 || barcodeMain.getHeight() <= 0) return;

                    // Session-end non-AR emits one thumbnail for the last result; extras use
                    // cropBitmapToPoints, the plain location a blurred crop.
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

                        // finalResult is recomputed as the image stored under main.
                        if(r.getLocationFromExtras("main") == null){
                            finalResult = BarcodeBitmaps.cropBlurredRegion(
                                    barcodeMain,
                                    r.location!= null ? r.location.points: null,
                                    10f,
                                    0f,
                                    getDisplayRotationDegrees(), context);
                        } else if (r.getLocationFromExtras("picture") != null) {
                            finalResult = cropBitmapToPoints(barcodeMain,r.getLocationFromExtras("main").points,0,false);
                        }

                        // The descriptor is stored on results[0].
                        addImage(finalResult,"main",r.images, results);

                        BarcodeBitmaps.dispatchResultCallback(resultCallbackRef.get(), results, thumbs, overlayImage);

                    } else {
                        // Build per-result thumbnails
                        Bitmap[] thumbs = new Bitmap[results.length];
                        Bitmap[] thumbs2 = new Bitmap[results.length];

                        for (int i = 0; i < results.length; i++) {
                            try {
                                Syledex.Result r = results[i];

                                if (r.getLocationFromExtras("picture") != null) {
                                    thumbs[i] = cropBitmapToPoints(barcodeMain, results[i].getLocationFromExtras("picture").points,0,false);
                                } else if (results[i].getLocationFromExtras("main") != null) {
                                    thumbs[i] = cropBitmapToPoints(barcodeMain, results[i].getLocationFromExtras("main").points,0,false);
                                } else {
                                    Syledex.BKPoint[] p = results[i].location != null ? results[i].location.points : null;

                                    // Get current screen rotation
                                    int rotation = 0;
                                    Display display = getDisplay();
                                    if (display != null) {
                                        rotation = display.getRotation();
                                    }
                                    // ROTATION_0 passes 3, ROTATION_180 passes 2, ROTATION_270
                                    // passes 1 and ROTATION_90 passes 0 to the warp call.
                                    int sensorOrientation;
                                    switch (rotation) {
                                        case Surface.ROTATION_0:
                                            sensorOrientation = 3;
                                            break;
                                        case Surface.ROTATION_180:
                                            sensorOrientation = 2;
                                            break;
                                        case Surface.ROTATION_270:
                                            sensorOrientation = 1;
                                            break;
                                        default:
                                            sensorOrientation = 0;
                                            break;
                                    }
                                    // Document results are warped from their location points;
                                    // other types get a blurred crop.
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
                                // A failing result leaves null at its index and the loop
                                // continues.
                                Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                            }
                        }

                        if (results.length > 0) {
                            // Named images are attached to the first result; main falls back to
                            // its plain location.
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

    /**
     * Not read: updateRoiOverlay reads scanningPaused, which pauseScanning and startScanning write.
     */
    private Boolean flashOn = Boolean.FALSE;

    /**
     * Creates a new instance of the SyledexView.
     *
     * @param context The context the SyledexView is running in.
     */
    public SyledexView(Context context) {
        // Delegates with no attributes.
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

        // forceLegacyCamera is read before initView creates the camera manager with it.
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
        // Points are deep-copied so drawing the copy on decodeExecutor is unaffected by later
        // updates to the source; shouldAnimate and positionsChanged keep their defaults.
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
        // An IllegalArgumentException from the warp becomes null; other exceptions propagate.
        if (originalBitmap == null || points == null || originalBitmap.getWidth() <= 0 || originalBitmap.getHeight() <= 0) {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
            return null;
        }
        try {
            Display display = getDisplay();
            if (display != null) {
                display.getRotation();
            }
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
        // Only main falls back to the result's own location; errors are logged and discarded.
        try {
            Syledex.BKLocation location = result.getLocationFromExtras(locationKey);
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
                                    BKDAnimationListener animationListener) {
        Syledex.Result[] results = BarcodeBitmaps.filterRecentResults(
                decodeTimeline,
                allResults,
                config.getThresholdBetweenDuplicatesScans()
        );

        // Beep and vibration fire only when a result survives the filter.
        if (results.length > 0) {
            playBeepOnSuccess();
            vibrateOnSuccess();

            dispatchResultCallback(results,uniqueLocations,image);

            // Draws allLocationsForLines, not only the locations of results that passed the
            // filter. It uses the image size as the source size, with the preview's measured size
            // mapping it onto the view.
            if (config.arConfig.arMode == SyledexARMode.OFF && !config.getShowDuplicatesLocations()) {
                overlayManager.drawResultsLocations(image.width, image.height, measuredPreviewWidth, measuredPreviewHeight,
                        allLocationsForLines,
                        config.getLocationLineColor(),
                        config.getLocationLineWidth(),animationListener);
            }
        }
    }

    /**
     * Forwards the frame on the main thread; if the callback was collected by then, the Image is
     * closed there.
     */
    void dispatchPreviewFrame(final byte[] yuvBytes, final int width, final int height, final int orientation, final Image cameraImage) {
        if (previewFrameCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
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
        // Refreshes the ROI on each active frame; nothing happens without a display or a config.
        Display display = getDisplay();
        if (display == null || config == null)
            return;

        int cWidth = previewContainer.getView().getMeasuredWidth();
        int cHeight = previewContainer.getView().getMeasuredHeight();
        SyledexRoiCenterMark centerMark = config.getRoiCenterMark();
        // Any center mark switches the decoder to center-only scanning.
        boolean centerOnly = centerMark != SyledexRoiCenterMark.NONE;
        boolean isRoiVisible = config.isRegionOfInterestVisible();
        boolean isDefaultRoiColor = config.getRoiLineColor() == DefaultValues.DEFAULT_ROI_FILL_COLOR;

        config.getRegionOfInterest();


        // With the ROI hidden, center-point drawing gets zero colors and zero width.
        int desiredLineColor = isRoiVisible ? config.getRoiLineColor() : 0;
        float desiredLineWidth = isRoiVisible ? config.getRoiLineWidth() : 0f;
        int desiredBgColor = isRoiVisible ? config.getRoiOverlayBackgroundColor() : 0;

        boolean roiChanged = config.updateRegionOfInterest(dispatchCallback, display.getRotation(), getWidth(), getHeight(), cWidth, cHeight);

        Syledex.SetCustomOption(config.getDecoderConfig(), "center_only_scan", centerOnly ? 1 : 0);

        // Both branches make the same calls. The only difference is the animate flag, which is
        // false while scanning is paused.
        if (scanningPaused) {
            if (isRoiVisible || centerOnly) {
                // Animate on change
                if (roiChanged || isRoiConfigChanged(config) || centerOnly) {
                    if (centerOnly) {
                        overlayManager.updateCenterPointCircleROIOverlay(
                                config.getRegionOfInterest(), centerMark,
                                desiredLineColor, desiredLineWidth, desiredBgColor,
                                0f, config.getRoiLineColor(),
                                config.getScanningIndicatorWidth(),
                                config.getScanningIndicatorAnimation(),
                                false, // No animation while paused
                                config.isScanningIndicatorAlwaysVisible(),
                                isDefaultRoiColor);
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
                                false, // No animation while paused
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
                        overlayManager.updateCenterPointCircleROIOverlay(
                                config.getRegionOfInterest(), centerMark,
                                desiredLineColor, desiredLineWidth, desiredBgColor,
                                0f, config.getRoiLineColor(),
                                config.getScanningIndicatorWidth(),
                                config.getScanningIndicatorAnimation(),
                                true,
                                config.isScanningIndicatorAlwaysVisible(),
                                isDefaultRoiColor);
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
                        isDefaultRoiColor);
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
        return config.getRoiLineColor() != overlayManager.getROIActiveLineColor() ||
                config.getRoiLineWidth() != overlayManager.getROIActiveLineWidth() ||
                config.getRoiOverlayBackgroundColor() != overlayManager.getROIActiveOverlayBackgroundColor();
    }

    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:  return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default:                   return 0;
        }
    }
}
