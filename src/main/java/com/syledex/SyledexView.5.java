package com.syledex;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.BKLocation;
import com.syledex.Syledex.Result;
import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scanner view that combines the camera preview, the AR overlay and tap or double-tap selection of
 * decoded barcodes. Most fields are written on the main thread, but results arrive through the
 * frame callbacks, so list fields that are read while results are updated use copy-on-write or
 * concurrent collections.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    private ImageButton zoomButton;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean isBusy = false;
    private SyledexState state;
    private boolean isStarted = false;
    private boolean arEnabled = true;
    private float currentZoom = 1.0f;
    private int viewOffsetX = 0;
    private int viewHeight = 0;
    private boolean callbackEnabled = false;
    private ImageDecodeListener arDecodeListener;
    private Drawable flashOnDrawable2 = null;
    private Drawable flashOffDrawable = null;

    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingAction;
    private static ImageView overlayImageView;

    private BKDCameraManager cameraManager;
    private BKDOverlayManager overlayManager;
    public SyledexConfig config;
    private GestureDetector gestureDetector;
    private CameraParamsProvider previewContainer;

    private List<BarcodeCacheEntry> cacheEntries = new CopyOnWriteArrayList<>();
    private boolean freezeRequested = false;
    private boolean isLocked = false;
    private int frameIndex = 0;
    private int imageHeight = 0;
    /**
     * Concurrent set, because decode results may be added while the main thread reads it.
     */
    private final Set<String> activeCodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final PowerSaver cacheHolder = new PowerSaver();

    private float baseZoom = 0f;
    private boolean resultsEmitted = false;
    private boolean previewRunning = false;
    private final Set<String> emittedBarcodes = new HashSet<>();

    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    private ArrayList<ValuePair<Date, String>> decodeTimeline;
    BKImage sourceImage;
    BKImage displayImage;
    private int frameCounter = 0;
    Bitmap capturedBitmap = null;
    private boolean canAcceptMoreResults = true;
    private boolean frozen = false;
    /**
     * Insertion order is kept. bitmapPool holds the same bitmaps as the cache values.
     */
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapPool = new ArrayList<>();
    /**
     * volatile so a reader on another thread sees a newly assigned array.
     */
    private volatile Result[] latestResults = new Result[0];
    private final Set<String> cachedTexts = new HashSet<>();
    private boolean cameraOpen = false;
    private final Map<String, BKLocation> trackedLocations = new HashMap<>();
    private final Set<String> selectedTexts = new HashSet<>();
    private boolean overlayImageAttached = false;
    private List<Result[]> resultBatches = new CopyOnWriteArrayList<>();
    private Result[] cachedResults = null;
    private BKImage lastDecodedImage;
    private BKImage lastDecodedImage2 = null;

    private final List<Result> overlayResults = new CopyOnWriteArrayList<>();

    private boolean isActiveState() {
        return state == SyledexState.PREVIEW_ACTIVE || state == SyledexState.DECODING_ACTIVE;
    }

    private boolean isCameraReady() {
        return state == SyledexState.CAMERA_READY;
    }

    private Result[] currentResults = new Result[0];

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
                float tapX = e.getX();
                float tapY = e.getY();

                // Local copy so the array cannot be swapped by a new decode while the loop runs.
                Result[] results = currentResults;
                if (results == null || results.length == 0) return false;

                boolean found = false;
                for (int i = 0; i < results.length; i++) {
                    Result result = results[i];
                    BKLocation location = result.location;
                    boolean isVisible = false;
                    // A result without a matching cache entry counts as not visible, and a tap on
                    // it is ignored.
                    for (BarcodeCacheEntry entry : cacheEntries) {
                        if (entry == null || entry.textualData == null) continue;
                        if (entry.textualData.equals(results[i].textualData)) {
                            isVisible = entry.isVisible;
                            break;
                        }
                    }

                    if (isVisible && isPointInLocation(tapX, tapY, location, frameIndex, imageHeight, viewOffsetX, viewHeight)) {

                        String barcodeValue = result.textualData;
                        found = true;

                        // Tapping toggles selection. The full arResults list is handed to
                        // handleResults after either change.
                        if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {

                            if (selectedTexts.contains(barcodeValue)) {
                                selectedTexts.remove(barcodeValue);
                                cachedTexts.remove(barcodeValue);
                                // Only the first result with this text is removed.
                                for (Iterator<Result> it = arResults.iterator(); it.hasNext(); ) {
                                    if (barcodeValue.equals(it.next().textualData)) {
                                        it.remove();
                                        break;
                                    }
                                }
                                // A deselected code loses its thumbnail in session-end mode.
                                if (config.arConfig.emitResultsAtSessionEndOnly) {
                                    Bitmap old = bitmapCache.remove(barcodeValue);
                                    if (old != null) bitmapPool.remove(old);
                                }
                            } else {
                                selectedTexts.add(barcodeValue);
                                playBeepOnSuccess();
                                arResults.add(results[i]);

                                // Exact equality: with a limit of 2, the second selection blocks
                                // further taps. A limit below 1 can never match, because the set
                                // is non-empty after an add.
                                if(config.arConfig.resultLimit == selectedTexts.size()){
                                    canAcceptMoreResults=false;
                                }

                                if (config.arConfig.emitResultsAtSessionEndOnly && !bitmapCache.containsKey(barcodeValue)) {
                                    try {
                                        // A pixel array of length 0 or 1 is treated as having no
                                        // image.
                                        if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {

                                            Bitmap full = BarcodeBitmaps.createThumbnail(lastImage);
                                            if (full != null && full.getWidth() > 0 && full.getHeight() > 0) {
                                                BKLocation thumbLoc = results[i].getLocationFromExtras("picture") != null ? results[i].getLocationFromExtras("picture") :
                                                        results[i].getLocationFromExtras("main") != null ? results[i].getLocationFromExtras("main") : results[i].location;
                                                if (thumbLoc != null && thumbLoc.points != null) {
                                                    // Crop rotation follows the display rotation at the
                                                    // moment of the tap.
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
                            handleResults(arResults,lastImage);
                        } else if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                            // emittedBarcodes toggles on every tap, separately from selectedTexts.
                            if (emittedBarcodes.contains(barcodeValue)) {
                                emittedBarcodes.remove(barcodeValue);
                            } else {
                                emittedBarcodes.add(barcodeValue);
                            }
                            if (selectedTexts.contains(barcodeValue)) {

                                selectedTexts.remove(barcodeValue);
                                // Deselected results are recorded in removedResults as well as
                                // removed from the lists.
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
                                // processResults emits below.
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
                            if (config.arConfig.emitResultsAtSessionEndOnly) {
                                Bitmap oldBitmap = bitmapCache.remove(barcodeValue);
                                if (oldBitmap != null) {
                                    bitmapPool.remove(oldBitmap);
                                }
                            }
                            processResults(pendingResults,lastImage);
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

                // Freezing needs close-session-on-result off and double-tap-to-freeze on.
                // Otherwise, or when already frozen, the event is still consumed.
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


                                // A double tap on a visible barcode is consumed without freezing.
                                if (isPointInLocation(x, y, location, frameIndex, imageHeight, viewOffsetX, viewHeight)) {

                                    return true;
                                }
                            }
                        }
                        // Decoding and the overlay loop stop before the camera is torn down, so no
                        // frame reaches a closed camera.
                        arDecodeListener.pause();
                        stopOverlayLoop();
                        decodeTimeline = new ArrayList<>();
                        isBusy = false;
                        releaseScannerStats();
                        callbackEnabled = false;


                        // State is forced to PREVIEW_ACTIVE, which keeps later decode callbacks
                        // out of the DECODING_ACTIVE branch.
                        if (isActiveState() || cameraOpen) {
                            state = SyledexState.PREVIEW_ACTIVE;
                            previewRunning = false;
                            overlayManager.removeLocationOverlay();
                            overlayManager.removeROIOverlay();
                            stopCameraAndHidePreview();
                            cameraManager.closeCamera();
                            cameraOpen = false;
                        }
                        // The frozen frame is captured after the camera is closed, and only then
                        // is the freeze flagged.
                        captureFrozenFrame();
                        freezeRequested = true;
                        return true;
                    }
                }
                return true;
            }
        });
    }

    private void notifyCallbacks() {
        notifyFlashAvailable(flashCallbackRef);
        notifyMaxZoomAvailable(maxZoomCallbackRef);
    }

    private void updateZoomIcon(boolean isZoomedOut, Integer tintColor) {
        // Drawables must be set on the main thread, so off-thread calls re-post through
        // zoomButton.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            zoomButton.post(() -> updateZoomIcon(isZoomedOut, tintColor));
            return;
        }

        // flashOnDrawable2 is shown when zoomed out and flashOffDrawable when zoomed in.
        Drawable iconDrawable = isZoomedOut ? flashOnDrawable2 : flashOffDrawable;

        if (iconDrawable != null) {
            // mutate() keeps this tint from changing other users of the same drawable resource.
            Drawable mutableDrawable = iconDrawable.mutate();

            // If scanner is started → apply the requested tint
            if (isStarted) {
                if (tintColor != null) {
                    mutableDrawable.setTint(tintColor);
                } else {
                    mutableDrawable.clearColorFilter(); // fallback in case no color passed
                }
            } else {
                // Otherwise → requested tint, white by default
                mutableDrawable.setTint(tintColor != null ? tintColor : Color.WHITE);
            }

            if (zoomButton != null) {
                zoomButton.setImageDrawable(mutableDrawable);
            }

        } else {
            int flashIconRes = isZoomedOut ? R.drawable.outline_zoom_out_24 : R.drawable.outline_zoom_in_24;

            Drawable fetchedDrawable = ContextCompat.getDrawable(getContext(), flashIconRes);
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
        // overlayImageView is static and shared by every instance, so the parent check prevents
        // removing a view that is not attached.
        if (overlayImageView != null && overlayImageView.getParent() != null) {
            removeView(overlayImageView);
            overlayImageAttached=false;

        }
    }
    private List<Result> pendingResults = new CopyOnWriteArrayList<>();
    private List<Result> removedResults = new CopyOnWriteArrayList<>();
    private List<Result> arResults = new ArrayList<>();
    /**
     * Thumbnails are built only in session-end mode. The whole pendingResults list is emitted, but
     * only when this call added something and nothing has been emitted yet.
     */
    private void accumulateResults(Result[] newResults,BKImage image) {

        List<Result> toAdd = filterNewResults(newResults);

        pendingResults.addAll(toAdd);

        if (config.arConfig.emitResultsAtSessionEndOnly) {
            buildThumbnails(toAdd, image);
        }

        if (!toAdd.isEmpty() && !resultsEmitted) {
            processResults(pendingResults,image);
        }
    }
    private BKImage lastImage;

    void handleDecodedResults(Result[] results,BKImage image) {

        // Preview size and image size are refreshed on every call. onSingleTapUp passes them to
        // isPointInLocation: frameIndex and imageHeight hold the image width and height,
        // viewOffsetX and viewHeight hold the preview's measured width and height.
        viewOffsetX = previewContainer.getPreviewView().getMeasuredWidth();
        viewHeight = previewContainer.getPreviewView().getMeasuredHeight();

        if (image != null) {
            frameIndex = image.width;
            imageHeight = image.height;
            lastDecodedImage = image;
            mergeResultLocations(results);
            
            // Selection, overlay and beep handling run only while decoding. Location merging above
            // runs for every non-null image.
            if (state == SyledexState.DECODING_ACTIVE) {
                BKLocation[] requiredLocations = BarcodeBitmaps.extractLocations(results);
                // Returning here skips the rescheduling below, so a stop timer already posted by
                // an earlier frame still fires.
                if (requiredLocations == null || requiredLocations.length == 0) {
                    Log.e("TouchEvent", "No barcode locations available.");
                    return;
                }

                currentResults = results;
                lastImage = image;
                cachedResults = results;

                lastDecodedImage2 = image;
                for (Result result : results) {
                    // activeCodes makes sure each text is added to overlayResults only once per
                    // session.
                    if (!activeCodes.contains(result.textualData)) {
                        overlayResults.add(result);
                        activeCodes.add(result.textualData);
                    }
                }

                if (config.arConfig.getARMode() != SyledexARMode.OFF && !config.isCloseSessionOnResultEnabled()) {

                    if (!isLocked) {
                        startOverlayLoop();
                    }


                }else
                {
                    handleScanResults(results, image);
                }


                if (config != null && config.isCloseSessionOnResultEnabled()) {

                    // Leaving DECODING_ACTIVE makes later frames skip this block.
                    state = SyledexState.PREVIEW_ACTIVE;
                    // In MatchFilter mode the beep needs a matching result, but the vibration
                    // below is unconditional.
                    if (config.arConfig == null ||
                            config.arConfig.getARMode() != SyledexARMode.MatchFilter ||
                            hasMatchedResult(results)) {
                        playBeepOnSuccess();
                    }
                    vibrateOnSuccess();


                }
                isBusy = true;
            }


            // Debounce: every non-null image cancels the pending stop and schedules a new one. The
            // overlay loop therefore stops 500 ms after the last image, not the first. For
            // example, images at 0, 200 and 400 ms lead to a stop at 900 ms.
            callbackHandler.removeCallbacks(pendingAction);
            pendingAction = new Runnable() {
                @Override
                public void run() {
                   stopOverlayLoop();


                }
            };

            callbackHandler.postDelayed(pendingAction, 500);


        } else {
            // With zero dimensions, later tap hit-tests have no image size to map against.
            frameIndex = 0;
            imageHeight = 0;
            lastDecodedImage = null;
            Log.w("SyledexView", "Received null decodedImage");
        }
    }
    /**
     * Keeps one batch array per arrival, keyed by textualData. A known code only has its location
     * replaced in place, and new codes are appended together as one batch. For example, batches
     * [A,B],[C] plus incoming [B,D] update B's location in batch 0 and add a batch [D]. Results
     * with null text are always treated as new. Two equal texts in one call both land in the new
     * batch, because indexMap is not updated while the loop runs.
     */
    private void mergeResultLocations(Result[] results) {
        if (results == null || results.length == 0) return;

        Map<String, Integer> indexMap = new HashMap<>();

        // If a text appears in more than one batch, the later batch index wins.
        for (int bi = 0; bi < resultBatches.size(); bi++) {
            Result[] batch = resultBatches.get(bi);
            for (Result r : batch) {
                if (r.textualData != null) {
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
     * Only the first resultLimit entries of pendingResults, in insertion order, get a thumbnail. A
     * limit below 1 means no cap. For example, a limit of 3 with 5 pending results allows only the
     * first 3 texts. accumulateResults adds newResults to pendingResults before calling this, so
     * new results past the limit are skipped.
     */
    private void buildThumbnails(List<Result> newResults, BKImage image) {

        // Limit aligned thumbs to configured resultLimit
        if (config == null || config.arConfig == null) return;
        final int limit = config.arConfig.resultLimit;

        if (newResults == null || newResults.isEmpty() || image == null) return;
        if (image.pixels == null || image.pixels.length <= 1) return;

        // One full-frame bitmap is decoded per call and every crop is cut from it.
        Bitmap full = BarcodeBitmaps.createThumbnail(image);
        if (full == null || full.getWidth() <= 0 || full.getHeight() <= 0) return;


        Set<String> allowed = new HashSet<>();
        if (pendingResults != null) {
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
            // Each text is cropped at most once. Later frames never replace an existing thumbnail.
            if (bitmapCache.containsKey(r.textualData)) continue;

            // Location preference: the "picture" extra, then the "main" extra, then the result's
            // own location.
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

}
