/*
 * Draws an augmented-reality overlay of detected barcodes over a camera preview: each tracked code
 * gets either an axis-aligned box or a tight four-corner outline, optionally with a header band
 * whose text is built from a format string. drawResultsLocationsAR is the per-frame entry point.
 * It stores the styling, merges results into a history used for header lookup, advances point
 * interpolation into displayPoints, fades and replaces activeEntries, and recomputes the rotation,
 * scale and offsets that toViewPoint and toPath use to map source-image points into view space.
 * onDraw then reads activeEntries, displayPoints, missingSince and resultHistory to paint. A
 * second path, onBarcodesDetected plus a self-rescheduling cleanup Runnable on a Handler, tracks
 * visibility and drops entries not seen for longer than an expiry delay.
 */
package com.syledex.overlaymanager;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.BarcodeCacheEntry;
import com.syledex.Syledex;
import com.syledex.HeaderEdgeHelper;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.utils.BKDAnimationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationAROverlay extends View
{
    /**
     * Size of the camera image the barcode points are expressed in; toViewPoint and toPath
     * subtract points from these to mirror axes under some rotations.
     */
    private int sourceWidth;
    private int sourceHeight;
    private int normalColor;
    private float normalStrokeWidth;
    private int selectedColor;
    private float selectedStrokeWidth;
    private int selectedTextColor;
    private int normalTextColor;
    private SyledexARHeaderShowMode headerShowMode;
    private float headerHeight;
    private float minTextSize;
    private float maxTextSize;
    private float headerPaddingY;
    private float headerPaddingX;
    private SyledexARLocationType locationType;
    float baseScale = 5.4f;
    private String headerFormat;
    private float easingExponent;
    private Map<String, Long> firstSeenTimes = new HashMap<>();
    private final Paint paint;
    /**
     * scale, offsetX, offsetY and rotation are recomputed on every drawResultsLocationsAR call and
     * are the only inputs, besides the source size, to the source-to-view mapping.
     */
    private float scale = 1.0f;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private int rotation = 0;
    /**
     * Maps barcode text to the time in ms when it was first absent from a batch passed to
     * drawResultsLocationsAR; the entry is removed as soon as the text reappears.
     */
    private Map<String, Long> missingSince = new HashMap<>();

    private boolean attachedToWindow = false;


    LocationAROverlay(ViewGroup parent) {
        super(parent.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        paint = new Paint();
        // Outline paint defaults to stroke style; onDraw overwrites its colour, width and alpha
        // per entry.
        paint.setStyle(Paint.Style.STROKE);
    }

    List<BarcodeCacheEntry> entryCache = new ArrayList<>();
    /**
     * Entries currently drawn by onDraw. It is replaced wholesale in drawResultsLocationsAR, and
     * entries are appended or pruned by updateVisibility, removeExpiredEntries and cleanupTask.
     */
    private List<BarcodeCacheEntry> activeEntries = new ArrayList<>();

    /**
     * Each element is one batch of results that were new when merged; later sightings only update
     * the stored result's location, so header lookup finds a text in the batch where it first
     * appeared.
     */
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    /**
     * Keyed by barcode text, holds the last interpolated corner points in source coordinates;
     * onDraw and the header routines prefer these over the entry's raw points.
     */
    private Map<String, Syledex.BKPoint[]> displayPoints = new HashMap<>();
    Set<String> seenBarcodes = new HashSet<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, so
     * cleanupTask and the delayed clear in drawResultsLocationsAR run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Overwritten with animationDuration on every drawResultsLocationsAR call; it is both the
     * cleanup period and the age after which an invisible entry is dropped by cleanupTask.
     */
    private int expiryDelay = 500;
    float extraSpacing = 0f;
    /**
     * Collects every barcode text ever passed to drawResultsLocationsAR; nothing in this class
     * removes from it.
     */
    Set<String> knownTexts = new HashSet<>();
    private final Map<String, PointInterpolation> interpolations = new HashMap<>();
    public void drawResultsLocationsAR(int srcWidth, int srcHeight, int viewWidth, int viewHeight, List<BarcodeCacheEntry> srcArray, Syledex.Result[] barcodes, int normalColor, float normalStrokeWidth, BKDAnimationListener listener, int animationDuration, int selectedColor, int selectedTextColor, int normalTextColor, SyledexARHeaderShowMode headerShowMode, float selectedStrokeWidth, float headerHeight, float minTextSize, float maxTextSize, float headerPaddingY, float headerPaddingX, SyledexARLocationType locationType, float easingExponent, SyledexAROverlayRefresh refresh, String headerFormat)
    {
        this.normalColor = normalColor;
        this.normalStrokeWidth = normalStrokeWidth;
        this.sourceWidth = srcWidth;
        this.sourceHeight = srcHeight;
        this.expiryDelay = animationDuration;
        this.selectedColor = selectedColor;
        this.selectedTextColor = selectedTextColor;
        this.normalTextColor = normalTextColor;
        this.headerShowMode = headerShowMode;
        this.selectedStrokeWidth = selectedStrokeWidth;
        this.headerHeight = headerHeight;
        this.minTextSize = minTextSize;
        this.maxTextSize = maxTextSize;
        this.headerPaddingY = headerPaddingY;
        this.headerPaddingX = headerPaddingX;
        this.locationType = locationType;
        this.easingExponent = easingExponent;
        this.headerFormat = headerFormat;

        // History is merged first so header lookup in onDraw already sees this batch's results and
        // their updated locations.
        mergeResultHistory(barcodes);

        // Runs against the previous activeEntries, before they are replaced below, so
        // interpolation continues from what is on screen.
        updateInterpolatedLocations(barcodes);

        for (Syledex.Result result : barcodes) {
            knownTexts.add(result.textualData);
        }

        Set<String> currentBatch = new HashSet<>();
        for (Syledex.Result result : barcodes) {
            currentBatch.add(result.textualData);
        }

        // Entries still present in this batch lose their missing timestamp; absent ones keep the
        // earliest time they went missing, so repeated absences do not restart the clock.
        for (BarcodeCacheEntry entry : activeEntries) {

            boolean isVisibleNow = currentBatch.contains(entry.textualData);


            if (!isVisibleNow)
            {
                if (!missingSince.containsKey(entry.textualData))
                {

                    missingSince.put(entry.textualData, System.currentTimeMillis());

                }

            }
            else
            {
                missingSince.remove(entry.textualData);

            }
        }

        // Drops every pending callback on this handler, including the previous delayed clear and
        // the cleanupTask scheduled in onAttachedToWindow.
        handler.removeCallbacksAndMessages(null);
        // Each previous entry fades alpha from 1 to 0 over animationDuration; the same alpha
        // scales outline, band and text in the draw routines.
        for (BarcodeCacheEntry entry : activeEntries)
        {
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
            animator.setDuration(animationDuration);
            animator.addUpdateListener(animation -> {
                entry.alpha = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        // After animationDuration this empties activeEntries, the caller's srcArray and
        // displayPoints, unless a later call cancels it first by removing all callbacks.
        handler.postDelayed(() -> {
            activeEntries.clear();
            srcArray.clear();
            displayPoints.clear();
            invalidate();
        }, animationDuration);

        activeEntries.clear();
        // The list holds the caller's entry objects, so alpha changes made by the animators above
        // apply to any entry that appears in both the old and new lists.
        activeEntries.addAll(srcArray);

        startInterpolation(srcArray, easingExponent, barcodes);

        // Without an attached display the rotation stays at 0, which toViewPoint treats as
        // ROTATION_0.
        int rotation = 0;

        Display currentDisplay = getDisplay();

        if (currentDisplay != null)
        {
            rotation = currentDisplay.getRotation();
        }
        this.rotation = rotation;
        // For ROTATION_0 and ROTATION_180 the source width is matched against the view height.
        // Example: srcWidth 1920 and viewHeight 2400 give scale 1.25.
        scale = (float) viewWidth / srcWidth;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
        {
            scale = (float) viewHeight / srcWidth;
        }

        // Centers the scaled image: if viewWidth is 1200 and the view is 1080 wide, offsetX is 60
        // and every mapped x shifts left by 60.
        offsetX = (viewWidth - getWidth()) / 2f;
        offsetY = (viewHeight - getHeight()) / 2f;

        invalidate();

    }

    /**
     * Builds header text from headerFormat. [barcode_type] and [barcode_text] are substituted
     * first, then every other bracketed key is looked up in result.extra. Returns an empty string
     * for a null result or format.
     */
    public String getFormattedHeader(Syledex.Result result) {
        if (result == null || headerFormat == null) return "";

        String barcodeType = result.barcodeTypeName != null ? result.barcodeTypeName : "";
        String barcode = result.textualData != null ? result.textualData : "";

        String formatted = headerFormat
                .replace("[barcode_type]", barcodeType)
                .replace("[barcode_text]", barcode);



        // Placeholders are collected from the raw format, so the two built-in keys are excluded
        // explicitly even though they were already replaced.
        Set<String> userDefinedPlaceholders = new HashSet<>();
        Matcher matcher = Pattern.compile("\\[([^\\]]+)\\]").matcher(headerFormat);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!"barcode_type".equals(key) && !"barcode_text".equals(key)) {
                userDefinedPlaceholders.add(key);
            }
        }


        Set<String> foundInExtras = new HashSet<>();
        if (result.extra != null) {
            for (Syledex.BKKeyValue item : result.extra) {
                if (item != null && item.key != null) {
                    foundInExtras.add(item.key);
                }
            }
        }


        // Placeholders without a matching extra are removed together with the word they are attached to
        for (String key : userDefinedPlaceholders) {
            if (!foundInExtras.contains(key)) {
                // Example: format "Type: [barcode_type] Lot: [lot]" with no "lot" extra. The match
                // that starts at "Lot:" takes "Lot:", the space and "[lot]", leaving "Type: QR"
                // for a QR code.
                formatted = formatted.replaceAll("[^\\s]*\\s*\\[" + Pattern.quote(key) + "\\][^\\s]*", "").trim();
            }
        }


        // An extra with a key but a null value keeps its placeholder from being removed above, and
        // since it is not substituted here the bracketed text stays in the output.
        if (result.extra != null) {
            for (Syledex.BKKeyValue item : result.extra) {
                if (item != null && item.key != null && item.value != null) {
                    formatted = formatted.replace("[" + item.key + "]", item.value);
                }
            }
        }

        // Collapses the gaps left by removed placeholders, so "A  B" becomes "A B".
        formatted = formatted.replaceAll("\\s+", " ").trim();

        return formatted;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        handler.removeCallbacks(cleanupTask);
        // Starts the periodic cleanup, first run after expiryDelay ms; removeCallbacks first
        // prevents two copies of the task from running in a loop.
        handler.postDelayed(cleanupTask, expiryDelay);
    }
    /**
     * Visibility must be refreshed before pruning, otherwise entries detected in this batch would
     * still be marked invisible and could be removed.
     */
    public void onBarcodesDetected(Syledex.Result[] results) {
        updateVisibility(results);
        removeExpiredEntries();
    }

    // Periodically drops entries that have not been detected for longer than the expiry delay
    private final Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            if (!attachedToWindow) return;

            long currentTime = System.currentTimeMillis();
            Iterator<BarcodeCacheEntry> iterator = activeEntries.iterator();
            while (iterator.hasNext()) {
                BarcodeCacheEntry entry = iterator.next();
                if (!entry.isVisible && (currentTime - entry.lastDetectedTime > expiryDelay)) {
                    iterator.remove();
                    displayPoints.remove(entry.textualData);
                    interpolations.remove(entry.textualData);
                }
            }
            invalidate();
            // Reschedules itself every expiryDelay ms; the loop stops only when
            // onDetachedFromWindow clears the attached flag and the handler queue.
            handler.postDelayed(this, expiryDelay);
        }
    };
    @Override
    protected void onDetachedFromWindow() {
        attachedToWindow = false;
        // Cancels cleanupTask and any pending delayed clear so no callback touches the view after
        // detachment.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Nothing is drawn while the view has no display, which also means rotation could not be
        // read.
        if (getDisplay() == null || activeEntries == null) return;
        long currentTime = System.currentTimeMillis();

        for (BarcodeCacheEntry entry : activeEntries) {
            if (entry.currentLocation != null && entry.currentLocation.points != null)
            {
                // Interpolated points win; an entry with no interpolation yet is drawn at its raw
                // current location.
                Syledex.BKPoint[] points = displayPoints.get(entry.textualData);
                if (points == null) {
                    points = entry.currentLocation.points;
                }
                if (points == null) {
                    continue;
                }
                // The path is already in view coordinates; toPath returns null for fewer than four
                // points, and such entries are skipped.
                Path path = toPath(points);
                if (path == null) {
                    continue;
                }
                if (missingSince.containsKey(entry.textualData))
                {
                    long disappearedAt = missingSince.get(entry.textualData);
                    long duration = currentTime - disappearedAt;
                    if (duration > expiryDelay)
                    {
                        // Colour and width depend only on selection here; the missing timer does
                        // not change them.
                        paint.setColor(entry.isSelected ? selectedColor : normalColor);
                        paint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : normalStrokeWidth);
                    }
                    else
                    {

                        paint.setColor(entry.isSelected ? selectedColor : normalColor);
                        paint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : normalStrokeWidth);
                    }
                }
                else
                {
                    paint.setColor(entry.isSelected ? selectedColor : normalColor);
                }

                // Only BOUNDINGBOX and TIGHT are handled; any other locationType draws nothing for
                // the entry.
                if (locationType == SyledexARLocationType.BOUNDINGBOX) {
                    drawBoundingBox(canvas, entry, resultHistory, entry.isSelected);
                }
                else if (locationType == SyledexARLocationType.TIGHT) {
                    // With ALWAYS every entry gets a header in its own colours; with ONSELECTED
                    // only selected entries do. Band and text are drawn before the outline so the
                    // stroke sits on top of the band edge.
                    if (headerShowMode == SyledexARHeaderShowMode.ALWAYS) {
                        if (entry.isSelected) {
                            drawTightHeaderBand(canvas, entry, path, selectedColor, true);
                            drawTightHeaderText(canvas, entry, resultHistory, path, selectedTextColor);
                        } else {
                            drawTightHeaderBand(canvas, entry, path, normalColor, false);
                            drawTightHeaderText(canvas, entry, resultHistory, path, normalTextColor);
                        }
                    } else if (headerShowMode == SyledexARHeaderShowMode.ONSELECTED && entry.isSelected) {
                        drawTightHeaderBand(canvas, entry, path, selectedColor, true);
                        drawTightHeaderText(canvas, entry, resultHistory, path, selectedTextColor);
                    }

                    paint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : normalStrokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    // setAlpha after setColor replaces the colour's alpha: the outline uses
                    // selectedColor's alpha scaled by entry.alpha, for normal and selected entries
                    // alike. Example: alpha 0.5 with selectedColor alpha 255 gives 127.
                    paint.setAlpha((int)(entry.alpha * Color.alpha(selectedColor)));
                    canvas.drawPath(path, paint);
                }
            }
        }

    }
    /**
     * Clears only what is drawn; interpolations, resultHistory, missingSince and pending handler
     * callbacks are left as they are.
     */
    public void reset()
    {
        activeEntries.clear();
        displayPoints.clear();
        invalidate();
    }
    /**
     * Advances each active entry toward its target location and writes four interpolated points
     * per entry into displayPoints. Points only move when this method runs, since onDraw does not
     * interpolate by itself.
     */
    public void updateInterpolatedLocations(Syledex.Result[] barcodes) {
        if (barcodes == null) return;
        long currentTime = System.currentTimeMillis();


        Set<String> currentDetectedTexts = new HashSet<>();
        for (Syledex.Result barcode : barcodes) {
            currentDetectedTexts.add(barcode.textualData);
        }

        for (BarcodeCacheEntry entry : activeEntries) {
            // Entries lacking either a current or a target point array are skipped and keep their
            // previous display points.
            if (entry.currentLocation == null || entry.currentLocation.points == null) continue;
            if (entry.targetLocation == null || entry.targetLocation.points == null) continue;

            PointInterpolation interpolation = interpolations.get(entry.textualData);

            // Restart the interpolation whenever the target location changed
            if (interpolation == null || !pointsEqual(interpolation.endPoints, entry.targetLocation.points)) {
                // The new interpolation starts at the last drawn points, so a change of target
                // continues from the on-screen shape instead of jumping back to the raw location.
                interpolation = new PointInterpolation();
                Syledex.BKPoint[] previousDrawnPoints = displayPoints.get(entry.textualData);
                if (previousDrawnPoints == null) {
                    previousDrawnPoints = entry.currentLocation.points.clone();
                }

                interpolation.startPoints = previousDrawnPoints;
                interpolation.endPoints = entry.targetLocation.points.clone();

                interpolation.startTime = currentTime;
                interpolation.duration = 20;

                interpolations.put(entry.textualData, interpolation);
            }

            if (interpolation.startPoints == null || interpolation.endPoints == null) continue;

            // The curve uses a fixed 200 ms span rather than the stored duration. Example: 50 ms
            // elapsed gives rawT 0.25; with easingExponent 0.5, t = 0.25^0.5 = 0.5, so points are
            // halfway there. easingExponent 0 is linear, and 1 makes t 1 at once.
            float rawT = Math.min(1.0f, (float)(currentTime - interpolation.startTime) / 200f);
            float t = (float)Math.pow(rawT, 1f - easingExponent);

            float progress = easeOut(rawT);
            float cappedT = Math.min(0.4f, (float)(currentTime - interpolation.startTime) / interpolation.duration);


            Syledex.BKPoint[] interpolated = new Syledex.BKPoint[4];
            // Exactly four corners are read from both arrays, so start and end arrays must have at
            // least four points.
            for (int i = 0; i < 4; i++) {
                Syledex.BKPoint s = interpolation.startPoints[i];
                Syledex.BKPoint e = interpolation.endPoints[i];
                float x = s.x + (e.x - s.x) * t;
                float y = s.y + (e.y - s.y) * t;
                interpolated[i] = new Syledex.BKPoint(x, y);
            }
            displayPoints.put(entry.textualData, interpolated);
        }

        invalidate();
    }

    /**
     * Updates resultHistory with a new batch. Texts already in history get their stored result's
     * location overwritten in place; results that are new, or have null text, are appended
     * together as one new history frame. A null or empty batch changes nothing.
     */
    private void mergeResultHistory(Syledex.Result[] newBarcodes)
    {
        if (newBarcodes == null || newBarcodes.length == 0) return;
        Map<String, Integer> textToHistoryIndex = new HashMap<>();

        // Later frames overwrite earlier ones in this map, so each text points to the last frame
        // containing it.
        for (int i = 0; i < resultHistory.size(); i++) {
            Syledex.Result[] oneFrame = resultHistory.get(i);
            for (Syledex.Result r : oneFrame) {
                if (r.textualData != null) {
                    textToHistoryIndex.put(r.textualData, i);

                }
            }
        }
        List<Syledex.Result> notInHistory = new ArrayList<>();

        for (Syledex.Result barcode : newBarcodes) {
            if (barcode.textualData == null || !textToHistoryIndex.containsKey(barcode.textualData)) {
                notInHistory.add(barcode);
            } else {
                int frameIndex = textToHistoryIndex.get(barcode.textualData);
                Syledex.Result[] frame = resultHistory.get(frameIndex);
                for (int i = 0; i < frame.length; i++) {
                    if (barcode.textualData.equals(frame[i].textualData)) {
                        frame[i].location = barcode.location;
                        break;
                    }
                }
            }
        }


        if (!notInHistory.isEmpty()) {
            resultHistory.add(notInHistory.toArray(new Syledex.Result[0]));

        }

    }

    /**
     * Fills the header band of a TIGHT outline: a quadrilateral built on the entry's top edge and
     * extended outward by headerHeight, away from the code's center.
     */
    private void drawTightHeaderBand(Canvas canvas, BarcodeCacheEntry entry,
                                     Path barcodePath, int color, boolean isSelected) {
        long now = System.currentTimeMillis();

        if (missingSince.containsKey(entry.textualData)) {
            long since = missingSince.get(entry.textualData);
            long duration = now - since;
        }
        // Uses the same point priority as onDraw: interpolated points, else the entry's raw
        // current points.
        Syledex.BKPoint[] points = displayPoints.get(entry.textualData);
        if (points == null) {
            if (entry.currentLocation != null) {
                points = entry.currentLocation.points;
            } else {
                return;
            }
        }
        if (points == null || points.length < 4) return;

        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = toViewPoint(points[i]);
        }

        int p1, p2;

        // For 2D codes the header goes on whichever edge, i to i+1, has the smallest midpoint y on
        // screen, so it follows the code's rotation. For 1D codes only edge 0-1 or edge 2-3 is
        // considered, choosing the higher one.
        if (isTwoDimensional(entry)) {
            int topEdge = 0;
            float topMost = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                float midY = (corners[i].y + corners[next].y) / 2f;
                if (midY < topMost) {
                    topMost = midY;
                    topEdge = i;
                }
            }
            p1 = topEdge;
            p2 = (topEdge + 1) % 4;
            // The chosen edge's start index is handed to HeaderEdgeHelper, the only place in this
            // class that publishes it.
            HeaderEdgeHelper.setHeaderEdge(p1);
        } else {
            float top = (corners[0].y + corners[1].y) / 2f;
            float bottom = (corners[2].y + corners[3].y) / 2f;
            if (top < bottom) {
                p1 = 0;
                p2 = 1;
            } else {
                p1 = 2;
                p2 = 3;
            }
            HeaderEdgeHelper.setHeaderEdge(p1);
        }

        PointF a = corners[p1];
        PointF b = corners[p2];

        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float edgeLength = (float) Math.sqrt(dx * dx + dy * dy);

        // Extend the edge by half the stroke width on both ends so the band covers the outline corners
        float widthToAdd = isSelected ? selectedStrokeWidth : normalStrokeWidth;
        // Each end moves by half the stroke width along the edge. Example: edge 200 px long and
        // horizontal, stroke 8 gives fraction 0.02, so addX is 4 and the band spans 208 px.
        float extendFraction = widthToAdd / (edgeLength * 2f);

        float addX = dx * extendFraction;
        float addY = dy * extendFraction;
        a = new PointF(a.x - addX, a.y - addY);
        b = new PointF(b.x + addX, b.y + addY);

        // Unit normal to the edge, rotated 90 degrees from the edge direction; its sign is fixed
        // below.
        float ux = -dy / edgeLength;
        float uy = dx / edgeLength;

        float centerX = 0f, centerY = 0f;
        for (PointF pt : corners) {
            centerX += pt.x;
            centerY += pt.y;
        }
        centerX /= 4f;
        centerY /= 4f;

        float midX = (a.x + b.x) / 2f;
        float midY = (a.y + b.y) / 2f;

        // A point 10 px along the normal that lands closer to the center than the edge midpoint
        // means the normal points inward.
        float testX = midX + ux * 10f;
        float testY = midY + uy * 10f;

        float distToCenterA = distance(midX, midY, centerX, centerY);
        float distToCenterB = distance(testX, testY, centerX, centerY);

        // Point the normal away from the barcode center
        if (distToCenterB < distToCenterA) {
            ux = -ux;
            uy = -uy;
        }

        float offsetX = ux * headerHeight;
        float offsetY = uy * headerHeight;

        Path headerPath = new Path();
        headerPath.moveTo(a.x, a.y);
        headerPath.lineTo(b.x, b.y);
        headerPath.lineTo(b.x + offsetX, b.y + offsetY);
        headerPath.lineTo(a.x + offsetX, a.y + offsetY);
        headerPath.close();

        int selectedColorAlpha = Color.alpha(selectedColor);

        Paint bgPaint = new Paint();
        bgPaint.setColor(color);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);
        // Band alpha is selectedColor's alpha times entry.alpha regardless of the colour passed
        // in, replacing that colour's own alpha.
        bgPaint.setAlpha((int)(entry.alpha * selectedColorAlpha));
        canvas.drawPath(headerPath, bgPaint);
    }
    /**
     * Builds a closed view-space path through all given points, using the same rotation mapping as
     * toViewPoint; returns null for fewer than four points.
     */
    private Path toPath(Syledex.BKPoint[] barcodePoints)
    {
        if (barcodePoints == null || barcodePoints.length < 4) return null;

        Path path = new Path();

        for (int i = 0; i < barcodePoints.length; i++)
        {
            float x = 0, y = 0;

            switch (rotation)
            {
                case Surface.ROTATION_90:
                    x = barcodePoints[i].x * scale - offsetX;
                    y = barcodePoints[i].y * scale - offsetY;
                    break;
                case Surface.ROTATION_180:
                    x = barcodePoints[i].y * scale - offsetX;
                    y = (sourceWidth - barcodePoints[i].x) * scale - offsetY;
                    break;
                case Surface.ROTATION_270:
                    x = (sourceWidth - barcodePoints[i].x) * scale - offsetX;
                    y = (sourceHeight - barcodePoints[i].y) * scale - offsetY;
                    break;
                case Surface.ROTATION_0:
                default:
                    x = (sourceHeight - barcodePoints[i].y) * scale - offsetX;
                    y = barcodePoints[i].x * scale - offsetY;
                    break;
            }

            if (i == 0)
            {
                // The first point is both moved to and lined to, so the path starts with a
                // zero-length segment before the remaining corners.
                path.moveTo(x, y);

            }
            path.lineTo(x, y);

        }

        path.close();
        return path;
    }
    private float distance(float x1, float y1, float x2, float y2)
    {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    /**
     * Draws the axis-aligned rectangle enclosing the four mapped corners and, depending on
     * headerShowMode and selection, a filled header band on top of it with fitted text.
     */
    private void drawBoundingBox(Canvas canvas, BarcodeCacheEntry entry, ArrayList<Syledex.Result[]> history, boolean isSelected)
    {
        long now = System.currentTimeMillis();
        if (missingSince.containsKey(entry.textualData))
        {
            long since = missingSince.get(entry.textualData);
            long duration = now - since;

        }

        Syledex.BKPoint[] points = displayPoints.get(entry.textualData);
        // Unlike the tight header routines, display points with fewer than four entries also fall
        // back to the raw location.
        if (points == null || points.length < 4)
        {
            if (entry.currentLocation != null) {
                points = entry.currentLocation.points;
            } else {
                return;
            }
            if (points == null || points.length < 4) return;
        }

        PointF[] transformed = new PointF[4];
        for (int i = 0; i < 4; i++)
        {
            transformed[i] = toViewPoint(points[i]);
        }

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        for (PointF pt : transformed)
        {
            if (pt.x < minX) minX = pt.x;
            if (pt.y < minY) minY = pt.y;
            if (pt.x > maxX) maxX = pt.x;
            if (pt.y > maxY) maxY = pt.y;
        }

        RectF rect = new RectF(minX, minY, maxX, maxY);

        int color = isSelected ? selectedColor : normalColor;
        float strokeWidth = isSelected ? selectedStrokeWidth : normalStrokeWidth;
        int textColor = isSelected ? selectedTextColor : normalTextColor;
        int selectedColorAlpha = Color.alpha(selectedColor);
        Paint boxPaint = new Paint();
        boxPaint.setColor(color);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(strokeWidth);
        boxPaint.setAntiAlias(true);
        boxPaint.setAlpha((int)(entry.alpha * selectedColorAlpha));

        canvas.drawRect(rect, boxPaint);

        if (headerShowMode == SyledexARHeaderShowMode.ALWAYS || (headerShowMode == SyledexARHeaderShowMode.ONSELECTED && isSelected))
        {
            float bboxWidth = maxX - minX;
            // outer works out to half the stroke width, so the band overhangs the stroked box by
            // exactly the stroke's outer half on each side. Example: stroke 6 gives 3 px per side.
            float outerFraction = strokeWidth / (bboxWidth * 2f);
            float outer = bboxWidth * outerFraction;
            // The band sits directly above the box, from minY - headerHeight up to minY, in screen
            // coordinates.
            RectF headerRect = new RectF(minX - outer, minY - headerHeight, maxX + outer, minY);
            Paint bandPaint = new Paint();
            bandPaint.setColor(color);
            bandPaint.setStyle(Paint.Style.FILL);
            bandPaint.setAntiAlias(true);
            bandPaint.setAlpha((int)(entry.alpha * selectedColorAlpha));
            canvas.drawRect(headerRect, bandPaint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAlpha((int)(entry.alpha * 255));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            float width = transformed[1].x - transformed[0].x;
            float height = transformed[1].y - transformed[0].y;
            float diagonal = (float) Math.sqrt(width * width + height * height);

            // Text size scales with the length of edge 0-1. Example: length 115 with maxTextSize
            // 40 gives 0.5 * 40 = 20, then clamped to minTextSize..maxTextSize.
            float textScale = diagonal / 230f;

            float adaptiveTextSize = Math.max(minTextSize, Math.min(maxTextSize, textScale * maxTextSize));
            textPaint.setTextSize(adaptiveTextSize);

            float availableTextWidth = headerRect.width() - 2 * headerPaddingX;

            String headerText = "";

            // Frames are scanned oldest first; the first result with matching text supplies the
            // header, and an empty formatted header lets the search continue into later frames.
            for (Syledex.Result[] resultArray : history)
            {
                for (Syledex.Result r : resultArray)
                {
                    if (r.textualData != null && r.textualData.equals(entry.textualData))
                    {
                        headerText = getFormattedHeader(r);
                        break;
                    }
                }
                if (!headerText.isEmpty()) break;
            }
            String finalText = ellipsize(headerText, textPaint, availableTextWidth);

            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float availableHeight = headerHeight - 2 * headerPaddingY;

            // If even the fitted font is taller than the padded band, the size is scaled down to
            // fit but not below minTextSize, and the text is re-ellipsized at the new size.
            if (textHeight > availableHeight)
            {
                float scaleDown = availableHeight / textHeight;
                float newSize = Math.max(minTextSize, adaptiveTextSize * scaleDown);

                textPaint.setTextSize(newSize);
                metrics = textPaint.getFontMetrics();
                textHeight = metrics.descent - metrics.ascent;
                finalText = ellipsize(headerText, textPaint, availableTextWidth);
            }

            // Offsetting by the mean of ascent and descent centers the glyph box on the band.
            // Example: ascent -30 and descent 8 put the baseline 11 px below center.
            float baseline = headerRect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(finalText, headerRect.centerX(), baseline, textPaint);
        }
    }

    /**
     * Draws header text for a TIGHT outline inside the band that drawTightHeaderBand fills,
     * rotated to the chosen top edge. Edge choice and normal direction repeat the band's logic but
     * use the unextended edge.
     */
    private void drawTightHeaderText(Canvas canvas, BarcodeCacheEntry entry, ArrayList<Syledex.Result[]> history, Path barcodePath, int color) {
        int topEdge = 0;


        Syledex.BKPoint[] points = displayPoints.get(entry.textualData);
        if (points == null) {
            if (entry.currentLocation != null) {
                points = entry.currentLocation.points;
            } else {
                return;
            }
            if (points == null) return;
        }

        if (points.length < 4) return;

        PointF[] viewPoints = new PointF[4];
        for (int i = 0; i < 4; i++) {
            viewPoints[i] = toViewPoint(points[i]);
        }

        boolean is2D = isTwoDimensional(entry);

        if (is2D) {
            float topMost = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                float midY = (viewPoints[i].y + viewPoints[(i + 1) % 4].y) / 2f;
                if (midY < topMost) {
                    topMost = midY;
                    topEdge = i;
                }
            }
        } else {
            float top = (viewPoints[0].y + viewPoints[1].y) / 2f;
            float bottom = (viewPoints[2].y + viewPoints[3].y) / 2f;
            topEdge = top < bottom ? 0 : 2;
        }

        int a = topEdge;
        int b = (topEdge + 1) % 4;

        PointF pa = viewPoints[a];
        PointF pb = viewPoints[b];

        float dx = pb.x - pa.x;
        float dy = pb.y - pa.y;
        float edgeLength = (float) Math.sqrt(dx * dx + dy * dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

        float cx = 0f, cy = 0f;
        for (PointF p : viewPoints) {
            cx += p.x;
            cy += p.y;
        }
        cx /= 4f;
        cy /= 4f;

        float nx = -dy;
        float ny = dx;
        float len = (float) Math.sqrt(nx * nx + ny * ny);
        nx /= len;
        ny /= len;

        float midX = (pa.x + pb.x) / 2f;
        float midY = (pa.y + pb.y) / 2f;
        float testX = midX + nx * 10f;
        float testY = midY + ny * 10f;
        float distToCenter1 = distance(midX, midY, cx, cy);
        float distToCenter2 = distance(testX, testY, cx, cy);
        // Point the normal away from the barcode center
        if (distToCenter2 < distToCenter1) {
            nx = -nx;
            ny = -ny;
        }

        float targetTextWidth = edgeLength;
        // Initial size scales with edge length. Example: a 65 px edge with maxTextSize 30 gives
        // 0.5 * 30 = 15, before clamping.
        float textScale = targetTextWidth / 130f;
        float adaptiveTextSize = Math.max(minTextSize, Math.min(maxTextSize, textScale * maxTextSize));

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTextSize(adaptiveTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha((int)(entry.alpha * 255));

        String headerText = "";

        for (Syledex.Result[] resultArray : history) {
            for (Syledex.Result r : resultArray) {
                if (r.textualData != null && r.textualData.equals(entry.textualData)) {
                    headerText = getFormattedHeader(r);
                    break;
                }
            }
            if (!headerText.isEmpty()) break;
        }

        float availableTextWidth = targetTextWidth - 2 * headerPaddingX;

        // Shrinks in 0.5 steps until the text fits the padded edge width. It stops once the size
        // is at or below minTextSize, which can leave it up to 0.5 under that value.
        while (textPaint.measureText(headerText) > availableTextWidth && adaptiveTextSize > minTextSize) {
            adaptiveTextSize -= 0.5f;
            textPaint.setTextSize(adaptiveTextSize);
        }

        String finalText = ellipsize(headerText, textPaint, availableTextWidth);
        float maxAllowedHeight = headerHeight - 2 * headerPaddingY;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;

        if (textHeight > maxAllowedHeight) {
            float scaleDown = maxAllowedHeight / textHeight;
            float newSize = Math.max(minTextSize, adaptiveTextSize * scaleDown);
            textPaint.setTextSize(newSize);
            metrics = textPaint.getFontMetrics();
            textHeight = metrics.descent - metrics.ascent;
            finalText = ellipsize(headerText, textPaint, targetTextWidth - 2 * headerPaddingX);
        }

        Path headerShape = new Path();
        headerShape.moveTo(pa.x, pa.y);
        headerShape.lineTo(pb.x, pb.y);
        headerShape.lineTo(pb.x + nx * headerHeight, pb.y + ny * headerHeight);
        headerShape.lineTo(pa.x + nx * headerHeight, pa.y + ny * headerHeight);
        headerShape.close();

        float midBaseX = (pa.x + pb.x) / 2f;
        float midBaseY = (pa.y + pb.y) / 2f;
        float textCenterX = midBaseX;
        // textCenterY lies halfway across the band along the normal's y component; baselineOffset
        // equals -(ascent + descent) / 2, which centers the glyphs on that point.
        float textCenterY = midBaseY + ny * headerHeight / 2f;
        float baselineOffset = (textHeight / 2f) - metrics.descent;

        float lineStartX = pa.x + nx * headerHeight / 2f;
        float lineStartY = pa.y + ny * headerHeight / 2f;
        float lineEndX   = pb.x + nx * headerHeight / 2f;
        float lineEndY   = pb.y + ny * headerHeight / 2f;

        float textBgCenterX = (lineStartX + lineEndX) / 2f;
        float textBgCenterY = (lineStartY + lineEndY) / 2f;
        float lineDX = lineEndX - lineStartX;
        float lineDY = lineEndY - lineStartY;
        float lineAngle = (float) Math.toDegrees(Math.atan2(lineDY, lineDX));

        // 1D text is vertically centred using metrics of this separate paint at textPaint's size.
        Paint centeringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centeringPaint.setColor(Color.BLACK);
        centeringPaint.setTextSize(textPaint.getTextSize());
        centeringPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics centeringMetrics = centeringPaint.getFontMetrics();
        float centerOffset = (centeringMetrics.ascent + centeringMetrics.descent) / 2f;

        // 2D text is clipped to the band, rotated about the edge midpoint and then placed relative
        // to that point. 1D text is instead translated to the band's centre line and rotated
        // there, so it is drawn around the local origin.
        if (is2D) {
            canvas.save();
            canvas.clipPath(headerShape);
            canvas.rotate(angle, midX, midY);
            canvas.drawText(finalText, midBaseX, textCenterY + baselineOffset, textPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.translate(textBgCenterX, textBgCenterY);
            canvas.rotate(lineAngle);
            canvas.drawText(finalText, 0, -centerOffset, textPaint);
            canvas.restore();
        }
    }
    /**
     * Returns the text unchanged if it fits. Otherwise it returns the longest prefix that fits
     * together with "...", trying prefixes from longest to shortest, and the bare ellipsis when
     * not even one character fits.
     */
    private String ellipsize(String text, Paint paint, float maxWidth) {
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        float ellipsisWidth = paint.measureText(ellipsis);

        for (int length = text.length(); length > 0; length--) {
            String sub = text.substring(0, length);
            if (paint.measureText(sub) + ellipsisWidth <= maxWidth) {
                return sub + ellipsis;
            }
        }

        return ellipsis;
    }
    // Maps a point from source image coordinates to view coordinates for the current display rotation
    private PointF toViewPoint(Syledex.BKPoint sourcePoint) {
        float x = 0;
        float y = 0;

        switch (rotation) {
            case Surface.ROTATION_90:
                x = sourcePoint.x * scale - offsetX;
                y = sourcePoint.y * scale - offsetY;
                break;

            case Surface.ROTATION_180:
                x = sourcePoint.y * scale - offsetX;
                y = (sourceWidth - sourcePoint.x) * scale - offsetY;
                break;

            case Surface.ROTATION_270:
                x = (sourceWidth - sourcePoint.x) * scale - offsetX;
                y = (sourceHeight - sourcePoint.y) * scale - offsetY;
                break;

            case Surface.ROTATION_0:
            default:
                x = (sourceHeight - sourcePoint.y) * scale - offsetX;
                y = sourcePoint.x * scale - offsetY;
                break;
        }

        return new PointF(x, y);
    }
    /**
     * Classifies an entry as 2D by case-sensitive substring match on its type name, so any name
     * containing e.g. "QR" counts; a null type is treated as 1D and gets the two-edge header
     * choice.
     */
    private boolean isTwoDimensional(BarcodeCacheEntry entry)
    {
        if (entry.barcodeType != null) {
            String type = entry.barcodeType;

            return
                    type.contains("Aztec") ||
                            type.contains("Aztec Compact") ||
                            type.contains("QR") ||
                            type.contains("QR Micro") ||
                            type.contains("PDF 417") ||
                            type.contains("PDF 417 Micro") ||
                            type.contains("Data Matrix") ||
                            type.contains("Dotcode") ||
                            type.contains("MaxiCode");
        }
        return false;
    }
    /**
     * Creates a 300 ms interpolation for each new target, starting from the currently displayed
     * points (copied) or the entry's current points. Any existing interpolation for that text is
     * overwritten.
     */
    private void startInterpolation(List<BarcodeCacheEntry> newTargets, float easingExponent, Syledex.Result[] extra) {
        long now = System.currentTimeMillis();

        for (BarcodeCacheEntry entry : newTargets) {
            if (entry.currentLocation != null && entry.currentLocation.points != null) {
                Syledex.BKPoint[] startPoints = displayPoints.get(entry.textualData);
                if (startPoints == null) {
                    startPoints = entry.currentLocation.points;
                }
                PointInterpolation interp = new PointInterpolation();
                interp.startPoints = copyPoints(startPoints);
                // endPoints shares the entry's array rather than copying it, so
                // updateInterpolatedLocations compares the target against this same array.
                interp.endPoints = entry.currentLocation.points;
                interp.startTime = now;
                interp.duration = 300;
                interpolations.put(entry.textualData, interp);

            }
        }
    }
    /**
     * Ease-out curve 1 - (1 - t)^1.5. Example: t 0.5 gives about 0.646, t 1 gives 1.
     */
    float easeOut(float t) {
        float exponent = 1.5f;
        return (float)(1.0f - Math.pow(1.0f - t, exponent));

    }
    /**
     * Treats arrays as equal when every coordinate differs by at most 0.001. The same reference
     * counts as equal, but a null element in either array makes them unequal.
     */
    private boolean pointsEqual(Syledex.BKPoint[] a, Syledex.BKPoint[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null || b[i] == null) return false;
            if (Math.abs(a[i].x - b[i].x) > 0.001f || Math.abs(a[i].y - b[i].y) > 0.001f) {
                return false;
            }
        }
        return true;
    }
    /**
     * Marks every active entry invisible, then re-marks those matched by text in the new results
     * and stamps their detection time. Unmatched results become new entries whose current and
     * target locations are the detected one; results without location points are ignored.
     */
    private void updateVisibility(Syledex.Result[] newResults)
    {
        if (newResults == null) return;

        for (BarcodeCacheEntry entry : activeEntries)
        {
            entry.isVisible = false;
        }


        for (Syledex.Result newBarcodeResult : newResults)
        {
            if (newBarcodeResult == null ||
                    newBarcodeResult.location == null ||
                    newBarcodeResult.location.points == null) {
                continue;
            }

            boolean foundMatch = false;
            for (BarcodeCacheEntry entry : activeEntries) {
                if (entry.textualData.equals(newBarcodeResult.textualData)) {
                    entry.isVisible = true;
                    entry.lastDetectedTime = System.currentTimeMillis();
                    foundMatch = true;
                    break;
                }
            }


            // A later duplicate text in the same batch finds the entry just added, so duplicates
            // do not create a second entry.
            if (!foundMatch)
            {

                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData = newBarcodeResult.textualData;
                newEntry.currentLocation = newBarcodeResult.location;
                newEntry.targetLocation = newBarcodeResult.location;
                newEntry.isVisible = true;
                activeEntries.add(newEntry);
                Log.d("AnimationDebug", "Added new barcode: " + newBarcodeResult.textualData);
            }
        }
    }
    /**
     * Same pruning as cleanupTask but with a fixed 500 ms threshold instead of expiryDelay.
     */
    private void removeExpiredEntries()
    {
        long now = System.currentTimeMillis();

        Iterator<BarcodeCacheEntry> iterator = activeEntries.iterator();

        while (iterator.hasNext())
        {
            BarcodeCacheEntry entry = iterator.next();

            if (!entry.isVisible
                    && (now - entry.lastDetectedTime > 500) )
            {
                iterator.remove();

                displayPoints.remove(entry.textualData);

                interpolations.remove(entry.textualData);
            }
        }
    }
    /**
     * Deep copy: each point is recreated, so later edits to the source points do not move an
     * interpolation's start. A null array yields null.
     */
    private Syledex.BKPoint[] copyPoints(Syledex.BKPoint[] source) {
        if (source == null) return null;
        Syledex.BKPoint[] copy = new Syledex.BKPoint[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new Syledex.BKPoint(source[i].x, source[i].y);
        }
        return copy;
    }
}
