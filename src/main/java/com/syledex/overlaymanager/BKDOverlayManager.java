/*
 * Manages the overlay views inside one container. Each public method only records values or posts
 * a Runnable to the main looper, and the posted code creates, restyles or removes the ROI view,
 * the plain or AR location view and the notice text. Every action goes through one Handler queue,
 * so calls take effect in the order they were made, whatever their thread. The ROI style fields
 * are volatile, so the getters return the last requested style even before the posted view update
 * has run. The plain and AR location overlays exclude each other, and drawing calls draw nothing
 * until the matching overlay has been added.
 */
package com.syledex.overlaymanager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syledex.BarcodeCacheEntry;
import com.syledex.Syledex;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexRoiCenterMark;
import com.syledex.utils.BKDAnimationListener;

import java.util.List;

/**
 * Owns the overlay views over the camera preview: the region of interest (with its scanning
 * indicator or centre mark), the plain location overlay, the caching AR overlay and the "no
 * active decoders" notice. Callers may be on camera or decoder threads; view work runs on the
 * main thread.
 */
public class BKDOverlayManager {
    private static final int LOCATION_FADE_MS = 1000;
    private static final int ROI_FADE_IN_MS = 250;

    private final ViewGroup container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RoiOverlay roiOverlay;
    private LocationOverlay locationOverlay;
    private LocationAROverlay locationAROverlay;
    private TextView noActiveDecodersText;

    /**
     * Written on the caller's thread before the post, so getters on any thread see the last
     * request even while its view update is still queued.
     */
    private volatile int roiLineColor;
    private volatile float roiLineWidth;
    private volatile int roiBackgroundColor;

    public BKDOverlayManager(ViewGroup container) {
        this.container = container;
    }

    /** Always posted, even from the main thread, so view work keeps the order of the calls. */
    private void runOnMain(Runnable action) {
        mainHandler.post(action);
    }

    /**
     * singleLineScan is an int flag, and only 1 turns on the scanning line. The line also shows
     * whenever indicatorAlwaysVisible is set, because showRoi ORs the two flags.
     */
    public void addROIOverlay(Syledex.BKRect roi, int lineColor, float lineWidth, int backgroundColor, float rotation,
                              int singleLineScan, int indicatorColor, float indicatorWidth, int indicatorAnimation,
                              boolean animate, boolean indicatorAlwaysVisible) {
        showRoi(roi, null, lineColor, lineWidth, backgroundColor, rotation, singleLineScan == 1, indicatorColor,
                indicatorWidth, indicatorAnimation, animate, indicatorAlwaysVisible, false);
    }

    /**
     * Update does the same as add: showRoi creates the view only when none exists and otherwise
     * restyles it.
     */
    public void updateROIOverlay(Syledex.BKRect roi, int lineColor, float lineWidth, int backgroundColor, float rotation,
                                 int singleLineScan, int indicatorColor, float indicatorWidth, int indicatorAnimation,
                                 boolean animate, boolean indicatorAlwaysVisible) {
        addROIOverlay(roi, lineColor, lineWidth, backgroundColor, rotation, singleLineScan, indicatorColor,
                indicatorWidth, indicatorAnimation, animate, indicatorAlwaysVisible);
    }

    /**
     * singleLine is passed as false. With a POINT mark a circle is drawn, filled when filled is
     * set; a NONE mark draws no indicator; a null mark draws the line only when
     * indicatorAlwaysVisible is set.
     */
    public void addCenterPointCircleROIOverlay(Syledex.BKRect roi, SyledexRoiCenterMark centerMark, int lineColor,
                                               float lineWidth, int backgroundColor, float rotation, int indicatorColor,
                                               float indicatorWidth, int indicatorAnimation, boolean animate,
                                               boolean indicatorAlwaysVisible, boolean filled) {
        showRoi(roi, centerMark, lineColor, lineWidth, backgroundColor, rotation, false, indicatorColor,
                indicatorWidth, indicatorAnimation, animate, indicatorAlwaysVisible, filled);
    }

    public void updateCenterPointCircleROIOverlay(Syledex.BKRect roi, SyledexRoiCenterMark centerMark, int lineColor,
                                                  float lineWidth, int backgroundColor, float rotation,
                                                  int indicatorColor, float indicatorWidth, int indicatorAnimation,
                                                  boolean animate, boolean indicatorAlwaysVisible, boolean filled) {
        addCenterPointCircleROIOverlay(roi, centerMark, lineColor, lineWidth, backgroundColor, rotation,
                indicatorColor, indicatorWidth, indicatorAnimation, animate, indicatorAlwaysVisible, filled);
    }

    /**
     * Creates the ROI overlay on first use (fading it in when animate is set) and otherwise restyles
     * it; called on every frame.
     */
    private void showRoi(Syledex.BKRect roi, SyledexRoiCenterMark centerMark, int lineColor, float lineWidth,
                         int backgroundColor, float rotation, boolean singleLine, int indicatorColor,
                         float indicatorWidth, int indicatorAnimation, boolean animate,
                         boolean indicatorAlwaysVisible, boolean filled) {
        roiLineColor = lineColor;
        roiLineWidth = lineWidth;
        roiBackgroundColor = backgroundColor;
        runOnMain(() -> {
            // Captured before the view is built, so the fade-in runs only on the call that creates
            // the view and not on later restyles.
            boolean created = roiOverlay == null;
            if (created) {
                roiOverlay = new RoiOverlay(container.getContext());
                // Added after the container's earlier children, so it draws above the preview
                // surface.
                container.addView(roiOverlay, matchParent());
            }
            // The two visibility flags are merged into one before they are stored.
            roiOverlay.set(roi, centerMark, lineColor, lineWidth, backgroundColor, rotation,
                    singleLine || indicatorAlwaysVisible, indicatorColor, indicatorWidth, indicatorAnimation, filled);
            // animate matters only on creation; later calls with animate set do not fade again.
            if (created && animate) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(ROI_FADE_IN_MS);
                roiOverlay.startAnimation(fadeIn);
            }
        });
    }

    public void removeROIOverlay() {
        runOnMain(() -> {
            if (roiOverlay != null) {
                // Cancels the infinite pulse here. Removing the view also triggers
                // onDetachedFromWindow, whose second stopIndicator call finds no animator and only
                // resets the alpha.
                roiOverlay.stopIndicator();
                container.removeView(roiOverlay);
                // Cleared so that the next showRoi builds a new view and can fade it in again.
                roiOverlay = null;
            }
        });
    }

    public int getROIActiveLineColor() {
        return roiLineColor;
    }

    public float getROIActiveLineWidth() {
        return roiLineWidth;
    }

    public int getROIActiveOverlayBackgroundColor() {
        return roiBackgroundColor;
    }

    /**
     * Replaces any plain or AR location overlay with a new plain one, so earlier outlines are
     * dropped.
     */
    public void addLocationOverlay() {
        runOnMain(() -> {
            removeLocationViews();
            locationOverlay = new LocationOverlay(container.getContext());
            container.addView(locationOverlay, matchParent());
        });
    }

    /**
     * The AR overlay is given the container itself. addView without params uses the view's own
     * layout params, or the container's defaults if it has none.
     */
    public void addLocationCacheOverlay() {
        runOnMain(() -> {
            removeLocationViews();
            locationAROverlay = new LocationAROverlay(container);
            container.addView(locationAROverlay);
        });
    }

    public void removeLocationOverlay() {
        runOnMain(this::removeLocationViews);
    }

    /**
     * Runs only inside posted actions on the main thread. Both add methods call it first, so at
     * most one of the two location overlays is attached at a time.
     */
    private void removeLocationViews() {
        if (locationOverlay != null) {
            container.removeView(locationOverlay);
            locationOverlay = null;
        }
        if (locationAROverlay != null) {
            container.removeView(locationAROverlay);
            locationAROverlay = null;
        }
    }

    /**
     * Draws the locations over the preview and fades them out. The listener hears the start of that
     * animation as drawing begins.
     */
    public void drawResultsLocations(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight,
                                     Syledex.BKLocation[] locations, int color, float lineWidth,
                                     BKDAnimationListener listener) {
        // The listener hears onAnimationStart before the animation is started, and it hears it
        // even when no plain overlay exists.
        runOnMain(() -> {
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(LOCATION_FADE_MS);
            // Fill-after holds the overlay at alpha 0 once the fade ends, so outlines stay hidden
            // until the next call restarts the animation from full opacity.
            fadeOut.setFillAfter(true);
            if (listener != null) {
                listener.onAnimationStart(fadeOut);
            }
            if (locationOverlay != null) {
                locationOverlay.set(sourceWidth, sourceHeight, viewWidth, viewHeight, locations, color, lineWidth);
                locationOverlay.startAnimation(fadeOut);
            }
        });
    }

    /**
     * Passes every style argument unchanged to the AR overlay. Without addLocationCacheOverlay
     * first, the call draws nothing and its listener is never called.
     */
    public void drawResultsLocationsAR(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight,
                                       List<BarcodeCacheEntry> entries, Syledex.Result[] results, int normalColor,
                                       float normalStrokeWidth, BKDAnimationListener listener, int animationDuration,
                                       int selectedColor, int selectedTextColor, int normalTextColor,
                                       SyledexARHeaderShowMode headerShowMode, float selectedStrokeWidth,
                                       float headerHeight, float minTextSize, float maxTextSize, float headerPaddingY,
                                       float headerPaddingX, SyledexARLocationType locationType, float easingExponent,
                                       SyledexAROverlayRefresh refresh, String headerFormat) {
        runOnMain(() -> {
            if (locationAROverlay != null) {
                locationAROverlay.drawResultsLocationsAR(sourceWidth, sourceHeight, viewWidth, viewHeight, entries,
                        results, normalColor, normalStrokeWidth, listener, animationDuration, selectedColor,
                        selectedTextColor, normalTextColor, headerShowMode, selectedStrokeWidth, headerHeight,
                        minTextSize, maxTextSize, headerPaddingY, headerPaddingX, locationType, easingExponent,
                        refresh, headerFormat);
            }
        });
    }

    /**
     * Ignored unless the AR overlay is attached.
     */
    public void updateLocations(Syledex.Result[] results) {
        runOnMain(() -> {
            if (locationAROverlay != null) {
                locationAROverlay.onBarcodesDetected(results);
            }
        });
    }

    /**
     * The plain overlay loses its running fade and gets sourceWidth 0 and null locations, which
     * makes its onDraw return at once.
     */
    public void reset() {
        runOnMain(() -> {
            if (locationAROverlay != null) {
                locationAROverlay.reset();
            }
            if (locationOverlay != null) {
                locationOverlay.clearAnimation();
                locationOverlay.set(0, 0, 0, 0, null, 0, 0f);
            }
        });
    }

    /**
     * Created only once, so repeated calls add nothing while the notice is shown. The padding is
     * in pixels, and the background is black at alpha 160 of 255.
     */
    public void addNoActiveDecodersText() {
        runOnMain(() -> {
            if (noActiveDecodersText == null) {
                noActiveDecodersText = new TextView(container.getContext());
                noActiveDecodersText.setText("No active decoders");
                noActiveDecodersText.setTextColor(Color.WHITE);
                noActiveDecodersText.setBackgroundColor(Color.argb(160, 0, 0, 0));
                noActiveDecodersText.setPadding(24, 12, 24, 12);
                container.addView(noActiveDecodersText, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        });
    }

    public void removeNoActiveDecodersText() {
        runOnMain(() -> {
            if (noActiveDecodersText != null) {
                container.removeView(noActiveDecodersText);
                noActiveDecodersText = null;
            }
        });
    }

    /**
     * Returns a new params object for each addView call, filling the container.
     */
    private static ViewGroup.LayoutParams matchParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The region of interest in percent of this view, darkened outside; either a scanning line
     * across its middle or a mark at its centre.
     */
    static class RoiOverlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * In percent of this view's width and height; while null, onDraw draws nothing.
         */
        private Syledex.BKRect roi;
        private SyledexRoiCenterMark centerMark;
        private int lineColor;
        private float lineWidth;
        private int backgroundColor;
        private float rotation;
        private boolean indicatorVisible;
        private int indicatorColor;
        private float indicatorWidth;
        private int indicatorAnimation;
        private boolean filled;
        /**
         * 1 while the indicator is not pulsing; the pulse animator moves it between 1 and 0.2.
         */
        private float indicatorAlpha = 1f;
        private ValueAnimator indicatorAnimator;

        RoiOverlay(Context context) {
            super(context);
        }

        void set(Syledex.BKRect roi, SyledexRoiCenterMark centerMark, int lineColor, float lineWidth,
                 int backgroundColor, float rotation, boolean indicatorVisible, int indicatorColor,
                 float indicatorWidth, int indicatorAnimation, boolean filled) {
            this.roi = roi;
            this.centerMark = centerMark;
            this.lineColor = lineColor;
            this.lineWidth = lineWidth;
            this.backgroundColor = backgroundColor;
            this.rotation = rotation;
            this.indicatorVisible = indicatorVisible;
            this.indicatorColor = indicatorColor;
            this.indicatorWidth = indicatorWidth;
            this.filled = filled;
            // A new animation code cancels the running pulse. The check below restarts the pulse
            // only for a non-zero code, so switching to 0 leaves the indicator steady.
            if (indicatorAnimation != this.indicatorAnimation) {
                this.indicatorAnimation = indicatorAnimation;
                stopIndicator();
            }
            // Any animation other than 0 makes the indicator pulse.
            if (indicatorAnimation != 0 && indicatorAnimator == null) {
                // Goes from full to 20% alpha and back, 600 ms each way, and repeats until
                // stopIndicator cancels it.
                indicatorAnimator = ValueAnimator.ofFloat(1f, 0.2f);
                indicatorAnimator.setDuration(600);
                indicatorAnimator.setRepeatMode(ValueAnimator.REVERSE);
                indicatorAnimator.setRepeatCount(ValueAnimator.INFINITE);
                indicatorAnimator.addUpdateListener(a -> {
                    // Each frame stores the alpha and redraws; onDraw multiplies it into the alpha
                    // of the indicator colour.
                    indicatorAlpha = (float) a.getAnimatedValue();
                    invalidate();
                });
                indicatorAnimator.start();
            }
            invalidate();
        }

        void stopIndicator() {
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
                indicatorAnimator = null;
            }
            // Reset so that a stopped indicator draws at the full alpha of its colour rather than
            // the last pulse value.
            indicatorAlpha = 1f;
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the infinite animator when the view leaves the window, so it does not keep
            // invalidating a detached view.
            stopIndicator();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (roi == null) {
                return;
            }
            float w = getWidth();
            float h = getHeight();
            // Example: roi left 10, top 20, width 80, height 30 on a 1000×2000 view gives the
            // rectangle from 100,400 to 900,1000.
            RectF r = new RectF(roi.left / 100f * w, roi.top / 100f * h,
                    (roi.left + roi.width) / 100f * w, (roi.top + roi.height) / 100f * h);
            canvas.save();
            // Everything drawn up to restore, the dark strips included, is rotated about the ROI
            // centre.
            canvas.rotate(rotation, r.centerX(), r.centerY());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            // Four strips darken the area outside r: full width above and below, then left and
            // right between r.top and r.bottom, so no area is painted twice.
            canvas.drawRect(0, 0, w, r.top, paint);
            canvas.drawRect(0, r.bottom, w, h, paint);
            canvas.drawRect(0, r.top, r.left, r.bottom, paint);
            canvas.drawRect(r.right, r.top, w, r.bottom, paint);
            // A line width of 0 or less draws no border.
            if (lineWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(lineColor);
                paint.setStrokeWidth(lineWidth);
                canvas.drawRect(r, paint);
            }
            paint.setColor(indicatorColor);
            // setColor has set the colour's own alpha, and this scales it by the pulse; colour
            // alpha 255 at pulse 0.2 draws at 51.
            paint.setAlpha((int) (Color.alpha(indicatorColor) * indicatorAlpha));
            paint.setStrokeWidth(indicatorWidth);
            if (centerMark == SyledexRoiCenterMark.POINT) {
                paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
                // Twice the indicator width, but at least 6 dp: width 4 on a density-3 screen
                // gives max(8, 18) = 18 px.
                float radius = Math.max(indicatorWidth * 2f, 6f * getResources().getDisplayMetrics().density);
                canvas.drawCircle(r.centerX(), r.centerY(), radius, paint);
            } else if (centerMark == null && indicatorVisible) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), paint);
            }
            canvas.restore();
        }
    }

    /**
     * Outlines of the last results, mapped from the camera frame to this view by display rotation
     * as the AR overlay does.
     */
    static class LocationOverlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int sourceWidth;
        private int sourceHeight;
        private int viewWidth;
        private int viewHeight;
        private Syledex.BKLocation[] locations;

        LocationOverlay(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
        }

        void set(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight, Syledex.BKLocation[] locations,
                 int color, float lineWidth) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.locations = locations;
            paint.setColor(color);
            paint.setStrokeWidth(lineWidth);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // reset sets sourceWidth 0 and null locations, and either one stops drawing here.
            if (locations == null || sourceWidth == 0) {
                return;
            }
            // A view without a display, for example one not attached, is mapped as for ROTATION_0.
            int rotation = getDisplay() != null ? getDisplay().getRotation() : Surface.ROTATION_0;
            boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
            // The frame's width is scaled to viewHeight at rotations 0 and 180 and to viewWidth
            // otherwise; a 1280-wide frame with viewHeight 2560 at rotation 0 gives scale 2.
            float scale = (portrait ? (float) viewHeight : (float) viewWidth) / sourceWidth;
            // viewWidth and viewHeight can exceed this view's size, and half the excess is
            // subtracted so the centred crop lines up; viewWidth 1440 on a 1080-wide view gives
            // offsetX 180.
            float offsetX = (viewWidth - getWidth()) / 2f;
            float offsetY = (viewHeight - getHeight()) / 2f;
            for (Syledex.BKLocation location : locations) {
                // Null locations and locations without points are skipped, so no empty path is
                // drawn.
                if (location == null || location.points == null || location.points.length == 0) {
                    continue;
                }
                Path path = new Path();
                for (int i = 0; i < location.points.length; i++) {
                    Syledex.BKPoint p = location.points[i];
                    float x;
                    float y;
                    // Maps a frame point by display rotation. At ROTATION_0 (the default branch),
                    // x = sourceHeight − p.y and y = p.x, so point (100, 50) in a 1280×720 frame
                    // becomes (670, 100) before scaling.
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            x = p.x;
                            y = p.y;
                            break;
                        case Surface.ROTATION_180:
                            x = p.y;
                            y = sourceWidth - p.x;
                            break;
                        case Surface.ROTATION_270:
                            x = sourceWidth - p.x;
                            y = sourceHeight - p.y;
                            break;
                        default:
                            x = sourceHeight - p.y;
                            y = p.x;
                            break;
                    }
                    // Scales, then shifts by the crop offset: with scale 2 and offsetX 180, x 670
                    // becomes 1160.
                    x = x * scale - offsetX;
                    y = y * scale - offsetY;
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                // close joins the last point back to the first, so each location is drawn as a
                // closed polygon.
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }
}
