/*
 * Turns NV21 camera frames into ARGB bitmaps and draws barcode overlays on them: plain location
 * outlines, AR bounding boxes or tight quadrilaterals with filled header strips, and labels filled
 * from a bracket-placeholder template. createRotatedOverlay crops and rotates natively, then maps
 * points through transformPoint. createAnnotatedImageWithDarkening converts the frame, optionally
 * darkens it, calls drawAROverlay, then rotateAndCrop. thumbnailBitmap and annotatedBitmap are
 * static buffers that are reused while the frame size stays the same, so a bitmap handed out from
 * them can be overwritten by the next call. The remaining helpers drop repeated results by text
 * and time, crop blurred regions and post callbacks to the main thread.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, and the only state kept between calls is in the three static fields
 * below, so concurrent callers share those buffers.
 */
class BarcodeBitmaps {
    private static final String TAG = "c";

    /**
     * Reused by createThumbnail as long as incoming frames keep the same width and height; every
     * caller receives this same instance.
     */
    private static Bitmap thumbnailBitmap;
    /**
     * Reused by createAnnotatedImageWithDarkening in the same way, and also replaced when it has
     * been recycled elsewhere.
     */
    private static Bitmap annotatedBitmap;
    /**
     * Written by drawHeaderLabel on every call before it is read, so no value carries meaning from
     * one label to the next.
     */
    private static float labelTextSize;

    /**
     * Builds a parallel array in which index i holds results[i].location; an empty input gives an
     * empty array.
     */
    static Syledex.BKLocation[] extractLocations(Syledex.Result[] results) {
        Syledex.BKLocation[] locations = new Syledex.BKLocation[results.length];
        for (int i = 0; i < results.length; i++) {
            locations[i] = results[i].location;
        }
        return locations;
    }

    /**
     * Returns the cached thumbnail bitmap filled from the frame, or null when bitmap creation
     * rejects the size (for example a zero width) with IllegalArgumentException.
     */
    static Bitmap createThumbnail(Syledex.BKImage image) {
        try (ByteArrayOutputStream imageOutput = new ByteArrayOutputStream()) {
            // Reallocation happens only when the size differs, so a steady stream of same-size
            // frames converts into one bitmap without new allocations.
            if (thumbnailBitmap == null || thumbnailBitmap.getWidth() != image.width || thumbnailBitmap.getHeight() != image.height) {
                thumbnailBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
                SyledexLog.d(TAG, "thumbnail image is created: ");
            }

            // The cached bitmap is passed as the conversion target, and that same object is what
            // gets returned.
            Syledex.NV21ToBitmapFast(image.width, image.height, image.pixels, thumbnailBitmap);
            return thumbnailBitmap;
        } catch (IOException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        return null;
    }

    /**
     * Produces a new bitmap on each call: the visible part of the frame, cropped and rotated
     * upright, with the locations outlined on top. Returns null if the native crop fails or bitmap
     * creation rejects a size.
     */
    static Bitmap createRotatedOverlay(Syledex.BKImage image, int cameraOrientation, int widthSP, int heightSP, int viewWidthSP, int viewHeightSP, Syledex.BKLocation[] locations, int color, float strokeWidth) {
        try {
            System.nanoTime();
            
            // ========== STEP 1 : Single crop + rotate ==========
            System.nanoTime();
            CroppedBitmap croppedBitmap;
            // Orientation codes map to clockwise degrees as 1→0, 2→270, 3→180, and any other value
            // →90. cropBlurredRegion uses the same table through orientationToDegrees.
            switch (cameraOrientation) {
                case 1:
                    croppedBitmap = cropRotateNV21(image.pixels, image.width, image.height, 0, widthSP, heightSP, viewWidthSP, viewHeightSP);
                    break;
                case 2:
                    croppedBitmap = cropRotateNV21(image.pixels, image.width, image.height, 270, widthSP, heightSP, viewWidthSP, viewHeightSP);
                    break;
                case 3:
                    croppedBitmap = cropRotateNV21(image.pixels, image.width, image.height, 180, widthSP, heightSP, viewWidthSP, viewHeightSP);
                    break;
                default:
                    croppedBitmap = cropRotateNV21(image.pixels, image.width, image.height, 90, widthSP, heightSP, viewWidthSP, viewHeightSP);
                    break;
            }
            System.nanoTime();

            // cropRotateNV21 returns null when the native conversion reports failure or throws, so
            // nothing is drawn in that case.
            if (croppedBitmap == null || croppedBitmap.bitmap == null) return null;

            // ========== STEP 2 : Draw locations ON the cropped bitmap ==========
            if (locations != null) {
                System.nanoTime();
                // Locations are in original frame pixels. Region and rotation let transformPoint
                // move each point into the cropped, rotated bitmap before it is stroked.
                drawTransformedLocations(croppedBitmap.bitmap, locations, croppedBitmap.region, croppedBitmap.rotation, color, strokeWidth);
                System.nanoTime();
            }

            System.nanoTime();
            return croppedBitmap.bitmap;
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        return null;
    }

    /**
     * Always takes the darkening path (darken=true).
     */
    static Bitmap createAnnotatedImage(List<Syledex.Result[]> allFoundResults, Syledex.BKImage image, List<BarcodeCacheEntry> onScreenBarcodes, int orientation, int frameWidth, int frameHeight, int color, float strokeWidth,
                                       int barcodeSelectedBackgroundColor, int barcodeSelectedTextColor, int barcodeTextColor, SyledexARHeaderShowMode showMode, float arHeaderSelectedLineThickness,
                                       float arHeaderCharacterHeight, float arHeaderMinTextSize, float arHeaderMaxTextSize,
                                       float arHeaderVerticalMargin, float arHeaderHorizontalMargin, SyledexARLocationType arLocationType,
                                       int realWidth, int realHeight, int realResoulutionWidth, int realResolutionHeight, String arLabelFormat, SyledexResolution syledexResolution) {
        // Every argument is forwarded in the same order, with darken fixed to true.
        return createAnnotatedImageWithDarkening(allFoundResults, image, onScreenBarcodes, orientation, frameWidth, frameHeight, color, strokeWidth,
                barcodeSelectedBackgroundColor, barcodeSelectedTextColor, barcodeTextColor, showMode, arHeaderSelectedLineThickness, arHeaderCharacterHeight,
                arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderVerticalMargin, arHeaderHorizontalMargin, arLocationType,
                realWidth, realHeight, realResoulutionWidth, realResolutionHeight, arLabelFormat, syledexResolution, true);
    }

    /**
     * Creates an annotated image.
     * When darken=true, the frame is darkened to 70% brightness before the annotations are drawn.
     * When darken=false, the frame keeps its original brightness.
     */
    static Bitmap createAnnotatedImageWithDarkening(List<Syledex.Result[]> allFoundResults, Syledex.BKImage image, List<BarcodeCacheEntry> onScreenBarcodes, int orientation, int frameWidth, int frameHeight, int color, float strokeWidth,
                                       int barcodeSelectedBackgroundColor, int barcodeSelectedTextColor, int barcodeTextColor, SyledexARHeaderShowMode showMode, float arHeaderSelectedLineThickness,
                                       float arHeaderCharacterHeight, float arHeaderMinTextSize, float arHeaderMaxTextSize,
                                       float arHeaderVerticalMargin, float arHeaderHorizontalMargin, SyledexARLocationType arLocationType,
                                       int realWidth, int realHeight, int realResoulutionWidth, int realResolutionHeight, String arLabelFormat, SyledexResolution syledexResolution, boolean darken) {
        try {
            // A null frame yields null before any buffer is touched.
            if (image == null) return null;

            // A recycled bitmap can no longer be drawn into, so the reference is cleared and the
            // size check below allocates a fresh one.
            if (annotatedBitmap != null && annotatedBitmap.isRecycled()) {
                annotatedBitmap = null;
            }
            if (annotatedBitmap == null || annotatedBitmap.getWidth() != image.width || annotatedBitmap.getHeight() != image.height) {
                annotatedBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
            }

            // For orientation codes 0 and 2 the real width and height are swapped so they line up
            // with the frame's own axes. Example: realWidth 1080 and realHeight 1920 with
            // orientation 0 give an effective 1920×1080, matching a 1920×1080 frame.
            int effectiveRealWidth = (orientation == 0 || orientation == 2) ? realHeight : realWidth;
            int effectiveRealHeight = (orientation == 0 || orientation == 2) ? realWidth : realHeight;
            // Converts sizes given in real-view units into frame pixels, taking the smaller axis
            // ratio. Example: a 1280×720 frame against an effective 1920×1080 gives min(0.667,
            // 0.667) = 0.667, so a stroke width of 6 becomes 4 pixels.
            float scaleFactor = Math.min(
                    (float) image.width / effectiveRealWidth,
                    (float) image.height / effectiveRealHeight
            );

            Syledex.NV21ToBitmapFast(image.width, image.height, image.pixels, annotatedBitmap);
            if (annotatedBitmap != null) {
                // Apply 70% brightness darkening (only when darken is set)
                if (darken) {
                    // Create a darker overlay using color matrix
                    Canvas canvas = new Canvas(annotatedBitmap);
                    // The bitmap is drawn onto itself through a color matrix. Example: a pixel
                    // (200, 100, 50) becomes (140, 70, 35), and its alpha is kept.
                    Paint paint = new Paint();
                    // Apply 70% brightness - multiply RGB by 0.7
                    android.graphics.ColorMatrix colorMatrix = new android.graphics.ColorMatrix(new float[] {
                        0.7f, 0, 0, 0, 0,
                        0, 0.7f, 0, 0, 0,
                        0, 0, 0.7f, 0, 0,
                        0, 0, 0, 1, 0
                    });
                    paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(colorMatrix));
                    canvas.drawBitmap(annotatedBitmap, 0, 0, paint);
                }

                Log.d("horizontal margin", arHeaderHorizontalMargin+"");
                // Arguments bind by position, and some names differ from the parameters they land
                // in: color goes to barcodeBackgroundColor, strokeWidth * scaleFactor to
                // arHeaderLineThickness, and realResolutionHeight/realResoulutionWidth to
                // realWidth/realHeight.
                drawAROverlay(allFoundResults, annotatedBitmap, onScreenBarcodes, orientation, image.width, image.height, color, strokeWidth * scaleFactor, barcodeSelectedBackgroundColor, barcodeSelectedTextColor, barcodeTextColor, showMode,
                        arHeaderSelectedLineThickness * scaleFactor, arHeaderCharacterHeight * scaleFactor, arHeaderMinTextSize * scaleFactor, arHeaderMaxTextSize * scaleFactor,
                        arHeaderVerticalMargin * scaleFactor, arHeaderHorizontalMargin * scaleFactor, arLocationType, arLabelFormat, realResolutionHeight, realResoulutionWidth, syledexResolution);
            }

            // The same orientation-to-degrees table as createRotatedOverlay applies here. When
            // rotation is 0 and neither axis needs cropping, rotateAndCrop hands back
            // annotatedBitmap itself, which is the shared buffer.
            switch (orientation) {
                case 1:
                    return rotateAndCrop(annotatedBitmap, 0, realWidth, realHeight, realResoulutionWidth, realResolutionHeight);
                case 2:
                    return rotateAndCrop(annotatedBitmap, 270, realWidth, realHeight, realResoulutionWidth, realResolutionHeight);
                case 3:
                    return rotateAndCrop(annotatedBitmap, 180, realWidth, realHeight, realResoulutionWidth, realResolutionHeight);
                default:
                    return rotateAndCrop(annotatedBitmap, 90, realWidth, realHeight, realResoulutionWidth, realResolutionHeight);
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }

        return null;
    }

    /**
     * The result is a mutable copy, so the caller's bitmap is never drawn on. With includeDrawing,
     * the locations extracted from results go to drawResultLocations' allLocations parameter, and
     * the strokes come from locationsToDraw. result must be non-null.
     */
    static Bitmap copyWithResults(Syledex.Result[] results, Bitmap result, boolean includeDrawing, int color, float strokeWidth, Syledex.BKLocation[] locationsToDraw) {
        try {
            Bitmap immutableBitmap = result.copy(result.getConfig(), true);
            if (includeDrawing) {
                Syledex.BKLocation[] locations = extractLocations(results);
                drawResultLocations(immutableBitmap, locations, color, strokeWidth, locationsToDraw);
            }

            return immutableBitmap;
        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }

        return null;
    }

    /**
     * Collects every polygon into one Path and strokes it in a single draw call. Null bitmap, null
     * locations or an empty array return without drawing. Drawing into an immutable bitmap makes
     * the Canvas constructor throw IllegalStateException, which the catch below logs.
     */
    static void drawResultLocations(Bitmap bitmap, Syledex.BKLocation[] allLocations, int color, float strokeWidth, Syledex.BKLocation[] locations) {
        try {
            if (bitmap == null || locations == null || locations.length <= 0) return;

            Canvas canvas = new Canvas(bitmap);
            Path path = new Path();

            for (Syledex.BKLocation location : locations) {
                // The first point gets both a moveTo and a lineTo to itself, so each polygon
                // begins a new contour, and close() joins the last point back to it.
                for (int i = 0; i < location.points.length; ++i) {
                    if (i == 0) {
                        path.moveTo(location.points[i].x, location.points[i].y);
                    }
                    path.lineTo(location.points[i].x, location.points[i].y);
                }
                path.close();
            }

            // The stroke is defined against a 1920-pixel-wide reference. Example: 4 on a 1280-wide
            // bitmap gives 2.67, and 4 on a 320-wide bitmap gives 0.67, which the next lines raise
            // to 1.
            Float scaledStrokeWidth = strokeWidth / 1920f * bitmap.getWidth();
            if (scaledStrokeWidth < 1) {
                scaledStrokeWidth = 1f;
            }
            bitmap.getWidth();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(scaledStrokeWidth);
            canvas.drawPath(path, paint);
        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Drawing results locations failed: " + e.getMessage());
        }
    }

    /**
     * Draws one overlay per on-screen barcode using its first four location points as corners.
     * BOUNDINGBOX draws an axis-aligned rectangle with a vertical label at its left side. TIGHT
     * draws the quadrilateral and a header strip on one of its edges. Any other location type
     * draws nothing.
     */
    public static void drawAROverlay(
            List<Syledex.Result[]> allFoundResults,
            Bitmap annotatedImage,
            List<BarcodeCacheEntry> onScreenBarcodes,
            int cameraOrientation,
            int imageWidth,
            int imageHeight,
            int barcodeBackgroundColor,
            float arHeaderLineThickness,
            int barcodeSelectedBackgroundColor,
            int barcodeSelectedTextColor,
            int barcodeTextColor,
            SyledexARHeaderShowMode showMode,
            float arHeaderSelectedLineThickness,
            float arHeaderCharacterHeight,
            float arHeaderMinTextSize,
            float arHeaderMaxTextSize,
            float arHeaderVerticalMargin,
            float arHeaderHorizontalMargin,
            SyledexARLocationType arLocationType,
            String arForamtLabel,
            int realWidth,
            int realHeight,
            SyledexResolution syledexResolution
    ) {
        Canvas canvas = new Canvas(annotatedImage);
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setAlpha(255);

        // This fixed 255 is used as the opacity of the box stroke and of both label kinds, so
        // their fills and text ignore the alpha of the configured colors.
        int barcodeOpacity = 255;
        for (BarcodeCacheEntry barcode : onScreenBarcodes) {
            // Entries with fewer than four points are skipped, and points past the fourth are
            // ignored.
            if (barcode.currentLocation.points == null || barcode.currentLocation.points.length < 4) {
                continue;
            }

            PointF[] corners = new PointF[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new PointF(barcode.currentLocation.points[i].x, barcode.currentLocation.points[i].y);
            }


            if (arLocationType == SyledexARLocationType.BOUNDINGBOX) {
                // The min and max start at the extreme float values, so the first corner always
                // replaces them.
                float minX = Float.MAX_VALUE;
                float minY = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE;
                float maxY = -Float.MAX_VALUE;

                for (int i = 0; i < 4; i++) {
                    minX = Math.min(minX, corners[i].x);
                    minY = Math.min(minY, corners[i].y);
                    maxX = Math.max(maxX, corners[i].x);
                    maxY = Math.max(maxY, corners[i].y);
                }

                RectF rect = new RectF(minX, minY, maxX, maxY);

                // Draw bounding box
                overlayPaint.setStyle(Paint.Style.STROKE);
                if (barcode.isSelected) {
                    // The box stroke is one pixel thinner than the configured thickness. A
                    // thickness of 1 gives width 0, which Android draws as a hairline.
                    overlayPaint.setStrokeWidth(arHeaderSelectedLineThickness - 1);
                } else {
                    overlayPaint.setStrokeWidth(arHeaderLineThickness-1);
                }
                overlayPaint.setColor(barcode.isSelected ? barcodeSelectedBackgroundColor : barcodeBackgroundColor);
                // setColor has just copied the color's own alpha; this call replaces it with 255.
                overlayPaint.setAlpha(barcodeOpacity);
                canvas.drawRect(rect, overlayPaint);

                // Draw label if required
                if (showMode == SyledexARHeaderShowMode.ALWAYS ||
                        (showMode == SyledexARHeaderShowMode.ONSELECTED && barcode.isSelected)) {
                    // arHeaderCharacterHeight lands in labelWidth, the strip's width, and 0.01f is
                    // the extra-height factor. Example: for a box 200 pixels tall, the strip
                    // extends 2 pixels above and 2 pixels below it.
                    drawVerticalLabel(
                            allFoundResults,
                            canvas,
                            rect,
                            barcode.textualData,
                            barcode.isSelected,
                            barcodeBackgroundColor,
                            barcodeSelectedBackgroundColor,
                            barcodeSelectedTextColor,
                            barcodeTextColor,
                            barcodeOpacity,
                            arHeaderLineThickness,
                            arHeaderSelectedLineThickness,
                            arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,0.01f ,arForamtLabel
                    );
                }
            }
            else if (arLocationType == SyledexARLocationType.TIGHT) {

                // Corners are joined in their stored order 0→1→2→3 and closed, so the outline
                // follows the detected quadrilateral rather than its bounding box.
                Path path = new Path();
                path.moveTo(corners[0].x, corners[0].y);
                for (int i = 1; i < 4; i++) {
                    path.lineTo(corners[i].x, corners[i].y);
                }
                path.close();

                // Draw outline
                overlayPaint.setStyle(Paint.Style.STROKE);
                // Unlike the bounding-box branch, the full thickness is used here, and the alpha
                // comes from the chosen color.
                overlayPaint.setStrokeWidth(barcode.isSelected ? arHeaderSelectedLineThickness : arHeaderLineThickness);
                overlayPaint.setColor(barcode.isSelected ? barcodeSelectedBackgroundColor : barcodeBackgroundColor);
                if (barcode.isSelected) {
                    overlayPaint.setAlpha(Color.alpha(barcodeSelectedBackgroundColor));
                } else {
                    overlayPaint.setAlpha(Color.alpha(barcodeBackgroundColor));
                }
                canvas.drawPath(path, overlayPaint);


                // In TIGHT mode, any show mode other than ALWAYS shows the header only for a
                // selected barcode.
                if (showMode == SyledexARHeaderShowMode.ALWAYS || barcode.isSelected) {
                    // Edge k runs from corners[k] to corners[(k+1) % 4]. Indices 1 and 3 take
                    // effect only for two-dimensional types; other types fall back to edge 0→1. A
                    // value outside 0–3 draws no header.
                    int startIndex = HeaderEdgeHelper.headerEdgeStartIndex;


                    if (startIndex == 0) {

                        // arHeaderCharacterHeight is the strip depth in pixels for drawHeaderEdge
                        // and the label band depth for drawHeaderLabel, so the text sits over the
                        // filled strip. The last positional arguments bind the bitmap width to
                        // width, realHeight to realwidth, and imageWidth to realHeight.
                        drawHeaderEdge(canvas, corners[0], corners[1],
                                barcode.isSelected, barcodeBackgroundColor, barcodeSelectedBackgroundColor,
                                arHeaderLineThickness, arHeaderSelectedLineThickness, arHeaderCharacterHeight);
                        drawHeaderLabel(allFoundResults, canvas, barcode.textualData, corners[0], corners[1],
                                barcodeTextColor, barcodeOpacity, arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,
                                barcode.isSelected, barcodeSelectedTextColor, arForamtLabel, annotatedImage.getWidth(), realHeight,imageWidth,syledexResolution);
                    }  else if (startIndex == 1) {
                        // Two-dimensional barcodes put the header on the next edge
                        boolean isTwoDim = isTwoDimensional(barcode);
                        if (isTwoDim) {

                            drawHeaderEdge(canvas, corners[1], corners[2],
                                    barcode.isSelected, barcodeBackgroundColor, barcodeSelectedBackgroundColor,
                                    arHeaderLineThickness, arHeaderSelectedLineThickness, arHeaderCharacterHeight);
                            drawHeaderLabel(allFoundResults, canvas, barcode.textualData, corners[1], corners[2],
                                    barcodeTextColor, barcodeOpacity, arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,
                                    barcode.isSelected, barcodeSelectedTextColor, arForamtLabel, annotatedImage.getWidth(), realHeight,imageWidth,syledexResolution);
                        } else {

                            drawHeaderEdge(canvas, corners[0], corners[1],
                                    barcode.isSelected, barcodeBackgroundColor, barcodeSelectedBackgroundColor,
                                    arHeaderLineThickness, arHeaderSelectedLineThickness, arHeaderCharacterHeight);
                            drawHeaderLabel(allFoundResults, canvas, barcode.textualData, corners[0], corners[1],
                                    barcodeTextColor, barcodeOpacity, arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,
                                    barcode.isSelected, barcodeSelectedTextColor, arForamtLabel, annotatedImage.getWidth(), realHeight,imageWidth,syledexResolution);
                        }

                    }  else if (startIndex == 2) {

                        drawHeaderEdge(canvas, corners[2], corners[3],
                                barcode.isSelected, barcodeBackgroundColor, barcodeSelectedBackgroundColor,
                                arHeaderLineThickness, arHeaderSelectedLineThickness, arHeaderCharacterHeight);
                        drawHeaderLabel(allFoundResults, canvas, barcode.textualData, corners[2], corners[3],
                                barcodeTextColor, barcodeOpacity, arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,
                                barcode.isSelected, barcodeSelectedTextColor, arForamtLabel, annotatedImage.getWidth(), realHeight,imageWidth,syledexResolution);

                    }  else if (startIndex == 3) {
                        // Two-dimensional barcodes put the header on the closing edge
                        boolean isTwoDim = isTwoDimensional(barcode);
                        if (isTwoDim) {

                            drawHeaderEdge(canvas, corners[3], corners[0],
                                    barcode.isSelected, barcodeBackgroundColor, barcodeSelectedBackgroundColor,
                                    arHeaderLineThickness, arHeaderSelectedLineThickness, arHeaderCharacterHeight);
                            drawHeaderLabel(allFoundResults, canvas, barcode.textualData, corners[3], corners[0],
                                    barcodeTextColor, barcodeOpacity, arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,
                                    barcode.isSelected, barcodeSelectedTextColor, arForamtLabel, annotatedImage.getWidth(), realHeight,imageWidth,syledexResolution);
                        } else {

                            drawHeaderEdge(canvas, corners[0], corners[1],
                                    barcode.isSelected, barcodeBackgroundColor, barcodeSelectedBackgroundColor,
                                    arHeaderLineThickness, arHeaderSelectedLineThickness, arHeaderCharacterHeight);
                            drawHeaderLabel(allFoundResults, canvas, barcode.textualData, corners[0], corners[1],
                                    barcodeTextColor, barcodeOpacity, arHeaderCharacterHeight, arHeaderMinTextSize, arHeaderMaxTextSize, arHeaderHorizontalMargin,arHeaderVerticalMargin,
                                    barcode.isSelected, barcodeSelectedTextColor, arForamtLabel, annotatedImage.getWidth(), realHeight,imageWidth,syledexResolution);
                        }

                    }



                }
            }
        }

    }

    /**
     * Matches by case-sensitive substring, so any type name containing Aztec, QR, PDF 417, Data
     * Matrix, Dotcode or MaxiCode counts as two-dimensional. The longer names in the list are
     * already covered by their shorter prefixes. A null type is false.
     */
    private static boolean isTwoDimensional(BarcodeCacheEntry barcode) {
        String type = barcode.barcodeType;
        return type != null && (
                type.contains("Aztec") ||
                        type.contains("Aztec Compact") ||
                        type.contains("QR") ||
                        type.contains("QR Micro") ||
                        type.contains("PDF 417") ||
                        type.contains("PDF 417 Micro") ||
                        type.contains("Data Matrix") ||
                        type.contains("Dotcode") ||
                        type.contains("MaxiCode")
        );
    }

    /**
     * Fills a strip labelWidth wide just left of rect, stretched above and below it by the factor
     * times rect's height. It then draws the matching result's label rotated −90°, so it reads
     * from bottom to top along the strip.
     */
    private static void drawVerticalLabel(
            List<Syledex.Result[]> allFoundResults,
            Canvas canvas,
            RectF rect,
            String text,
            boolean isSelected,
            int bgColor,
            int selectedBgColor,
            int selectedTextColor,
            int textColor,
            float opacity,
            float thickness,
            float selectedThickness,
            float labelWidth,
            float minTextSize,
            float maxTextSize,
            float horizontalMargin,
            float verticalMargin,float arHeaderCharacterHeightFactor , String arForamtLabel)
    {
        // A null list is treated as having no results, and null rounds are skipped in the lookup
        // below.
        Syledex.Result[][] resultsArray = (allFoundResults == null)
                ? new Syledex.Result[0][]
                : allFoundResults.toArray(new Syledex.Result[0][]);


        float rectHeight = rect.bottom - rect.top;
        float extraHeight = arHeaderCharacterHeightFactor * rectHeight;

        float lx2 = rect.left;
        // The strip's right edge touches the box's left edge, so the strip grows outward to the
        // left.
        float lx1 = lx2 - labelWidth;
        float ly1 = rect.top - extraHeight;
        float ly2 = rect.bottom + extraHeight;

        // Create rectangle path with correct winding
        Path labelPath = new Path();
        labelPath.moveTo(lx1, ly1); // Top-left
        labelPath.lineTo(lx2, ly1); // Top-right
        labelPath.lineTo(lx2, ly2); // Bottom-right
        labelPath.lineTo(lx1, ly2); // Bottom-left
        labelPath.close();


        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(isSelected ? selectedBgColor : bgColor);
        // opacity is truncated to int, and after setColor this overrides the color's own alpha.
        labelPaint.setAlpha((int) opacity);
        canvas.drawPath(labelPath, labelPaint);

        // Text Paint
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(isSelected ? selectedTextColor : textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAlpha((int) opacity);

        float baseHeight = 230f;
        float labelHeight = ly2 - ly1;
        float ratio = labelHeight / baseHeight;
        // Text size scales with strip height against a 230-pixel reference, then is clamped to
        // [minTextSize, maxTextSize]. Example: height 115, max 40 and min 12 give 0.5 × 40 = 20.
        float scaledTextSize = Math.max(minTextSize, Math.min(maxTextSize, ratio * maxTextSize));
        textPaint.setTextSize(scaledTextSize);

        // Fetch label text
        String labelText = "";
        // Scans rounds in list order and stops at the first result whose text equals the
        // barcode's. With no match the label stays empty, and an empty string is drawn.
        outerLoop:
        for (Syledex.Result[] resultRound : resultsArray) {
            if (resultRound == null) continue;
            for (Syledex.Result r : resultRound) {
                if (r != null && r.textualData != null && r.textualData.equals(text)) {
                    labelText = buildLabelText(r,arForamtLabel); break outerLoop;
                }
            }
        }

        // After the −90° rotation, text runs along the strip's height and its glyph height spans
        // the strip's width, so the two limits are swapped here.
        float availableTextWidth = labelHeight - (2 * horizontalMargin);
        float availableTextHeight = labelWidth - (2 * verticalMargin);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;


        // Shrinks the font proportionally when the glyphs are taller than the strip allows, but
        // never below minTextSize, so a very narrow strip can still overflow.
        if (textHeight > availableTextHeight) {
            float scale = availableTextHeight / textHeight;
            textPaint.setTextSize(Math.max(minTextSize, scaledTextSize * scale));
            fm = textPaint.getFontMetrics();
        }

        final String[] ellipsizedTextHolder = new String[1];
        ellipsizedTextHolder[0] = ellipsizeText(labelText, textPaint, availableTextWidth);

        float labelCx = lx1 + labelWidth / 2f;
        float labelCy = ly1 + labelHeight / 2f;


        // Moves the baseline so the glyph box is centered on labelCy. Example: ascent −30 and
        // descent 8 put the baseline 11 pixels below the center.
        float textY = labelCy - ((fm.ascent + fm.descent) / 2f);

        canvas.save();
        // The rotation pivots on the strip center, and restore() afterwards keeps later drawing
        // unrotated.
        canvas.rotate(-90, labelCx, labelCy);
        canvas.drawText(ellipsizedTextHolder[0], labelCx, textY, textPaint);
        canvas.restore();
    }

    /**
     * Expands a template in which names in square brackets are placeholders. [barcode_type] and
     * [barcode_text] come from the result, and any other name is looked up as a key in
     * result.extra. A null result or template yields an empty string.
     */
    public static String buildLabelText(Syledex.Result result, String template) {
        if (result == null || template == null) return "";

        String out = template;


        // 1) Replace barcode_type
        String barcodeType = result.barcodeTypeName != null ? result.barcodeTypeName : "";
        out = out.replace("[barcode_type]", barcodeType);

        // 2) Replace barcode_text
        String barcodeText = result.textualData != null ? result.textualData : "";
        out = out.replace("[barcode_text]", barcodeText);

        // Collect all metadata keys required by template
        Set<String> requiredMetaKeys = new HashSet<>();
        // Keys are collected from the template, not from the partly filled output, so brackets
        // inside a substituted barcode text are not treated as placeholders.
        Pattern pattern = Pattern.compile("\\[([^\\]]+)\\]");
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!"barcode_type".equals(key) && !"barcode_text".equals(key)) {
                requiredMetaKeys.add(key);
            }
        }

        // Collect available metadata keys from result.extra
        Set<String> availableMetaKeys = new HashSet<>();
        if (result.extra != null) {
            for (Syledex.BKKeyValue kv : result.extra) {
                if (kv != null && kv.key != null) {
                    availableMetaKeys.add(kv.key);
                }
            }
        }


        // For each key absent from extra, the regex deletes the placeholder together with the word
        // before it and any characters attached after it. Example: "Type [barcode_type] Lot:
        // [lot]" without a lot key becomes "Type QR". Pattern.quote makes characters in the key
        // match literally.
        for (String rk : requiredMetaKeys) {
            if (!availableMetaKeys.contains(rk)) {
                // Remove all placeholders and parts with this missing key
                String regex = "[^\\s]*\\s*\\[" + Pattern.quote(rk) + "\\][^\\s]*";
                out = out.replaceAll(regex, "").trim();
            }
        }

        // Replace available metadata values
        if (result.extra != null) {
            for (Syledex.BKKeyValue kv : result.extra) {
                if (kv == null || kv.key == null || kv.value == null) continue;
                String placeholder = "[" + kv.key + "]";
                // replace substitutes every occurrence literally, so a placeholder used twice gets
                // the value twice.
                out = out.replace(placeholder, kv.value);
            }
        }

        // Normalize spaces
        out = out.replaceAll("\\s+", " ").trim();
        return out;
    }


    /**
     * Fills a strip along the edge start→end, extraHeightFactor pixels deep, on the side of normal
     * (dy, −dx). For an edge running left to right on screen, that side is upward. A zero-length
     * edge draws nothing.
     */
    private static void drawHeaderEdge(Canvas canvas, PointF start, PointF end,
                                       boolean isSelected, int bgColor, int selectedBgColor,
                                       float baseThickness, float selectedThickness, float extraHeightFactor) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);

        if (length == 0) return;

        float uxN = dy / length;
        float uyN = -dx / length;

        float headerThickness = (isSelected ? selectedThickness - 1 : baseThickness - 1);
        // Multiplying the direction by headerThickness/(2·length) lengthens the strip by half the
        // reduced thickness at each end. Example: a thickness of 5 gives 4, so the strip reaches 2
        // pixels past each corner to cover the outline's stroke there.
        float edgePadding = headerThickness / (2 * length);
        float edgePaddingX = dx * edgePadding;
        float edgePaddingY = dy * edgePadding;

        PointF adjStart = new PointF(start.x - edgePaddingX, start.y - edgePaddingY);
        PointF adjEnd = new PointF(end.x + edgePaddingX, end.y + edgePaddingY);

        Log.d("headerHe Bitmap", extraHeightFactor+"");


        float extendX = uxN * extraHeightFactor;
        float extendY = uyN * extraHeightFactor;

        PointF extendedEnd = new PointF(adjEnd.x + extendX, adjEnd.y + extendY);
        PointF extendedStart = new PointF(adjStart.x + extendX, adjStart.y + extendY);

        Path edgePath = new Path();
        edgePath.moveTo(adjStart.x, adjStart.y);
        edgePath.lineTo(adjEnd.x, adjEnd.y);
        edgePath.lineTo(extendedEnd.x, extendedEnd.y);
        edgePath.lineTo(extendedStart.x, extendedStart.y);
        edgePath.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isSelected? selectedBgColor:bgColor);

        if (isSelected) {
            paint.setAlpha( Color.alpha(selectedBgColor));
        } else {
            paint.setAlpha( Color.alpha(bgColor));
        }

        canvas.drawPath(edgePath, paint);
    }


    /**
     * Draws the label centered in the band that drawHeaderEdge fills: labelHeight deep along the
     * same normal, rotated to the edge's angle and clipped to the band. The font size is first
     * derived from the edge length, then reduced until the text fits both the length and the
     * depth.
     */
    private static void drawHeaderLabel(
            List<Syledex.Result[]> allFoundResults,
            Canvas canvas,
            String text,
            PointF start,
            PointF end,
            int textColor,
            float opacity,
            float labelHeight,
            float minTextSize,
            float maxTextSize,
            float horizontalMargin,
            float verticalMargin,
            boolean isSelected,
            int labelTextSelectedColor,
            String arForamtLabel,
            int width,
            int realwidth,
            int realHeight,
            SyledexResolution syledexResolution
    ) {

        float dx = end.x - start.x;
        float dy = end.y - start.y;
        double lengthTemp = Math.sqrt(dx * dx + dy * dy);
        float length = (float) lengthTemp;

        // The angle of start→end in degrees; the text is later rotated by it so it reads from
        // start toward end.
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

        lengthTemp = Math.sqrt(dx * dx + dy * dy);
        float scaleFactor = (float) realwidth / width;
        float headerDynamicResultCharacterHeight = (float) lengthTemp * scaleFactor;

        if ( syledexResolution == SyledexResolution.FHD) {
            // FHD sizing: edge length × realwidth/width, divided by (realHeight/realwidth) × 45,
            // times max, then clamped. Example: length 60, width 1920, realwidth 1080 and
            // realHeight 1920 give 33.75 / 80 × 40 = 16.9.
            labelTextSize = Math.max(minTextSize, Math.min(maxTextSize, (headerDynamicResultCharacterHeight / ((realHeight / (float) realwidth) * 45f)) * maxTextSize));
        }
        else{
            // Other resolutions: the length is normalised to a 1080 width, then divided by
            // width/20. Example: length 40 and width 1280 give 33.75 / 64 × 40 = 21.1, before
            // clamping to [minTextSize, maxTextSize].
            labelTextSize = Math.max(minTextSize, Math.min(maxTextSize, (((length/(float)width* 1080f)) / (width / 20f)) * maxTextSize));
        }

        String labelText = "";

        Log.d("horizontal margin", horizontalMargin+"");

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(isSelected ? labelTextSelectedColor : textColor);
        textPaint.setTextSize(labelTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha((int) opacity);

        // The loop walks a copy of the list, so changes to the caller's list during drawing do not
        // disturb it. Unlike drawVerticalLabel, this lookup needs a non-null list with non-null
        // rounds and entries.
        List<Syledex.Result[]> resultsCopy = new ArrayList<>(allFoundResults);
        for (Syledex.Result[] resultRound : resultsCopy) {
            for (Syledex.Result r : resultRound) {
                if (r.textualData != null && r.textualData.equals(text)) {
                    labelText = buildLabelText(r, arForamtLabel);
                    break;
                }
            }
            if (!labelText.isEmpty()) break;
        }

        final float availableTextWidth = length - (2 * horizontalMargin);
        // Steps down 0.5 at a time until the text fits the edge minus both margins or minTextSize
        // is reached. Example: going from 40 to 26.5 takes 27 measurements.
        while (textPaint.measureText(labelText) > availableTextWidth && labelTextSize > minTextSize) {
            labelTextSize -= 0.5f;
            textPaint.setTextSize(labelTextSize);
        }


        final String[] ellipsizedTextHolder = new String[1];
        ellipsizedTextHolder[0] = ellipsizeText(labelText, textPaint, availableTextWidth);

        float dxUnit = dx / length;
        float dyUnit = dy / length;

        float uxP = dy / length;
        float uyP = -dx / length;


        // This band is used only as a clip, so any overflow of the text beyond the band stays
        // invisible.
        Path headerLabelPath = new Path();
        headerLabelPath.moveTo(start.x, start.y);
        headerLabelPath.lineTo(end.x, end.y);
        headerLabelPath.lineTo(end.x + uxP * labelHeight, end.y + uyP * labelHeight);
        headerLabelPath.lineTo(start.x + uxP * labelHeight, start.y + uyP * labelHeight);

        headerLabelPath.close();


        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        // HD subtracts both vertical margins, and FHD subtracts them minus 0.2 each. Any other
        // resolution leaves 0, so the check below scales the size to zero and it clamps to
        // minTextSize.
        float availableWidth = 0f;
        if ( syledexResolution == SyledexResolution.HD) {
            availableWidth = labelHeight - (2*(verticalMargin));
        }
        else if (syledexResolution == SyledexResolution.FHD)
        {
            availableWidth = labelHeight - (2*((verticalMargin-0.2f)));
        }


        if (textHeight > availableWidth) {
            float scale = availableWidth / textHeight;
            labelTextSize = Math.max(minTextSize, labelTextSize * scale);
            textPaint.setTextSize(labelTextSize);

            fm = textPaint.getFontMetrics();
            textHeight = fm.descent - fm.ascent;
            // Re-ellipsize after resizing
            ellipsizedTextHolder[0] = ellipsizeText(labelText, textPaint, availableTextWidth);
        }

        Log.d("TextHeight", "Text height in pixels: " + textHeight + "");
        double labelW = Math.sqrt(
                Math.pow((start.x + uxP * labelHeight) - start.x, 2) +
                        Math.pow((start.y + uyP * labelHeight) - start.y, 2)
        );

        Log.d("TextHeight", "Text height in pixels: " + textHeight + "");

        // The margin moves the two ends toward each other by the same amount, so the midpoint does
        // not change. horizontalMargin only limits the available width.
        float marginOffsetX = dxUnit * horizontalMargin;
        float marginOffsetY = dyUnit * horizontalMargin;

        PointF marginStart = new PointF(start.x + marginOffsetX, start.y + marginOffsetY);
        PointF marginEnd = new PointF(end.x - marginOffsetX, end.y - marginOffsetY);


        float centerX = (marginStart.x + marginEnd.x) / 2f;
        float centerY = (marginStart.y + marginEnd.y) / 2f;
        float availableHeight = labelHeight - (2 * verticalMargin);
        // This always equals half of labelHeight. Example: a depth of 30 and a margin of 5 give 5
        // + 10 = 15, so the text center sits in the middle of the band.
        float shift = verticalMargin + (availableHeight / 2f);

        float adjustedX = centerX + (uxP * shift);
        float adjustedY = centerY + (uyP * shift);


        Paint.FontMetrics fmBG = textPaint.getFontMetrics();
        float textY = adjustedY - ((fmBG.ascent + fmBG.descent) / 2f);


        canvas.save();
        // The clip is set before the rotation, so it stays in the unrotated band's coordinates
        // while the text is rotated into it.
        canvas.clipPath(headerLabelPath);
        canvas.rotate(angle, adjustedX, adjustedY);
        canvas.drawText(ellipsizedTextHolder[0], adjustedX, textY, textPaint);
        canvas.restore();

    }

    /**
     * Returns the text unchanged when it fits. Otherwise it tries prefixes from longest to
     * shortest and returns the first that fits with "..." appended. If no single character fits,
     * it returns "..." even when that alone is too wide.
     */
    private static String ellipsizeText(String text, Paint paint, float maxWidth) {
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }

        float ellipsisWidth = paint.measureText("...");
        for (int i = text.length(); i > 0; i--) {
            String sub = text.substring(0, i);
            if (paint.measureText(sub) + ellipsisWidth <= maxWidth) {
                return sub + "...";
            }
        }

        return "...";
    }

    private static Bitmap rotateBitmap(Bitmap original, int degrees) {
        if (original == null) return null;
        // Brings any angle into 0–359. Example: −90 becomes 270 and 450 becomes 90.
        int deg = (degrees % 360 + 360) % 360;
        // For a zero angle the same instance is returned; cropBlurredRegion relies on that
        // identity to decide whether to recycle.
        if (deg == 0) return original;

        android.graphics.Matrix mtx = new android.graphics.Matrix();
        mtx.postRotate(deg);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mtx, true);
    }

    // Coordinate transform for rotated+cropped bitmap
    private static PointF transformPoint(float x, float y, CropRegion region, float rotation) {
        // The point is shifted into crop space, then rotated clockwise within it. Example: crop
        // origin (100, 50), size 800×600, rotation 90, point (150, 80) gives cx 50 and cy 30, so
        // the result is (569, 50). The rotation is cast to int, so any angle other than 90, 180 or
        // 270 leaves the point unrotated.
        float cx = x - region.cropX;
        float cy = y - region.cropY;
        float rx, ry;
        switch ((int) rotation) {
            case 90:  rx = region.cropHeight - 1 - cy;     ry = cx;                              break;
            case 180: rx = region.cropWidth - 1 - cx;      ry = region.cropHeight - 1 - cy;      break;
            case 270: rx = cy;                             ry = region.cropWidth - 1 - cx;       break;
            default:  rx = cx;                             ry = cy;                              break;
        }
        return new PointF(rx, ry);
    }

    // Draw locations onto already-cropped+rotated bitmap
    private static void drawTransformedLocations(Bitmap bitmap, Syledex.BKLocation[] locations, CropRegion region, float rotation, int color, float strokeWidth) {
        // Works like drawResultLocations, but every point passes through transformPoint first, and
        // locations with null or fewer than two points are skipped. Any exception is logged and
        // the bitmap is left as drawn so far.
        try {
            if (bitmap == null || locations == null || locations.length <= 0) return;

            Canvas canvas = new Canvas(bitmap);
            Path path = new Path();

            for (Syledex.BKLocation location : locations) {
                if (location.points == null || location.points.length < 2) continue;
                for (int i = 0; i < location.points.length; ++i) {
                    PointF pt = transformPoint(location.points[i].x, location.points[i].y, region, rotation);
                    if (i == 0) path.moveTo(pt.x, pt.y);
                    path.lineTo(pt.x, pt.y);
                }
                path.close();
            }

            // Uses the same 1920-wide reference as drawResultLocations, applied to the cropped
            // bitmap's width.
            Float scaledStrokeWidth = strokeWidth / 1920f * bitmap.getWidth();
            if (scaledStrokeWidth < 1) scaledStrokeWidth = 1f;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(scaledStrokeWidth);
            canvas.drawPath(path, paint);
        } catch (Exception e) {
            SyledexLog.d(TAG, "Error drawing transformed locations: " + e.getMessage());
        }
    }

    /**
     * Pairs the cropped, rotated bitmap with the region and angle that produced it, so points from
     * the full frame can be mapped onto it.
     */
    static class CroppedBitmap {
        Bitmap bitmap;
        CropRegion region;
        float rotation;

        CroppedBitmap(Bitmap bitmap, CropRegion region, float rotation) {
            this.bitmap = bitmap;
            this.region = region;
            this.rotation = rotation;
        }
    }

    /**
     * Rectangle in the original, unrotated frame's pixels.
     */
    private static class CropRegion {
        int cropX, cropY, cropWidth, cropHeight;

        CropRegion(int cropX, int cropY, int cropWidth, int cropHeight) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
        }
    }

    // Crops and rotates NV21 data directly into a Bitmap using native code
    public static CroppedBitmap cropRotateNV21(byte[] data, int width, int height, float rotation, int widthSP, int heightSP, int viewWidthSP, int viewHeightSP) {
        // Cuts a centered window whose share of the frame equals widthSP/viewWidthSP and
        // heightSP/viewHeightSP. At 90 or 270, view width runs along frame height. Example:
        // rotation 90, a 1920×1080 frame, viewWidthSP 400 and widthSP 360 give ratio 2.7, so cropY
        // is 54 and cropHeight 972. Equal sizes keep the full axis.
        int cropX, cropWidth, cropY, cropHeight;

        if (rotation == 90 || rotation == 270) {
            if (widthSP != viewWidthSP) {
                float ratio = (float) height / viewWidthSP;
                cropY = (int) Math.floor((viewWidthSP - widthSP) / 2f * ratio);
                cropHeight = (int) Math.floor(widthSP * ratio);
            } else { cropY = 0; cropHeight = height; }
            if (heightSP != viewHeightSP) {
                float ratio = (float) width / viewHeightSP;
                cropX = (int) Math.floor((viewHeightSP - heightSP) / 2f * ratio);
                cropWidth = (int) Math.floor(heightSP * ratio);
            } else { cropX = 0; cropWidth = width; }
        } else {
            if (widthSP != viewWidthSP) {
                float ratio = (float) width / viewWidthSP;
                cropX = (int) Math.floor((viewWidthSP - widthSP) / 2f * ratio);
                cropWidth = (int) Math.floor(widthSP * ratio);
            } else { cropX = 0; cropWidth = width; }
            if (heightSP != viewHeightSP) {
                float ratio = (float) height / viewHeightSP;
                cropY = (int) Math.floor((viewHeightSP - heightSP) / 2f * ratio);
                cropHeight = (int) Math.floor(heightSP * ratio);
            } else { cropY = 0; cropHeight = height; }
        }

        CropRegion region = new CropRegion(cropX, cropY, cropWidth, cropHeight);

        // At 90 or 270 the output swaps the crop's sides, so a 1920×972 crop becomes a 972×1920
        // bitmap.
        int finalWidth  = (rotation == 90 || rotation == 270) ? cropHeight : cropWidth;
        int finalHeight = (rotation == 90 || rotation == 270) ? cropWidth : cropHeight;

        try {
            Bitmap bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            boolean success = Syledex.NV21RotateCropBitmap(
                data, width, height, (int) rotation, cropX, cropY, cropWidth, cropHeight, bitmap
            );
            // On failure the unused bitmap is recycled immediately instead of being returned
            // half-filled.
            if (!success) {
                SyledexLog.d(TAG, "Native NV21RotateCropBitmap failed");
                bitmap.recycle();
                return null;
            }
            return new CroppedBitmap(bitmap, region, rotation);
        } catch (Exception e) {
            SyledexLog.d(TAG, "Bitmap rotation from NV21 failed: " + e.getMessage());
            return null;
        }
    }

    // Bitmap-based crop + rotate used by createAnnotatedImage
    public static Bitmap rotateAndCrop(Bitmap bitmap, float rotation, int widthSP, int heightSP, int viewWidthSP, int viewHeightSP) {
        // Applies the same centered crop rule as cropRotateNV21 to an already rendered bitmap,
        // then rotates it with a Matrix. It returns the input bitmap when there is nothing to do
        // or when bitmap creation fails, so callers may get back their own object.
        boolean cropH = false;
        boolean cropV = false;

        int cropX = 0, cropWidth = bitmap.getWidth(),  cropY = 0, cropHeight = bitmap.getHeight();

        if (rotation == 0 || rotation == 180) {
            if (widthSP != viewWidthSP) {
                cropH = true;
                float ratio = (float) bitmap.getWidth() / viewWidthSP;
                cropX = (int) Math.floor((viewWidthSP - widthSP) / 2f * ratio);
                cropWidth = (int) Math.floor(widthSP * ratio);
            }
            if (heightSP != viewHeightSP) {
                cropV = true;
                float ratio = (float) bitmap.getHeight() / viewHeightSP;
                cropY = (int) Math.floor((viewHeightSP - heightSP) / 2f * ratio);
                cropHeight = (int) Math.floor(heightSP * ratio);
            }
        } else {
            if (widthSP != viewWidthSP) {
                cropH = true;
                float ratio = (float) bitmap.getHeight() / viewWidthSP;
                cropY = (int) Math.floor((viewWidthSP - widthSP) / 2f * ratio);
                cropHeight = (int) Math.floor(widthSP * ratio);
            }
            if (heightSP != viewHeightSP) {
                cropV = true;
                float ratio = (float) bitmap.getWidth() / viewHeightSP;
                cropX = (int) Math.floor((viewHeightSP - heightSP) / 2f * ratio);
                cropWidth = (int) Math.floor(heightSP * ratio);
            }
        }

        // Optimization: Skip processing if there is neither rotation nor cropping
        if (rotation == 0f && !cropH && !cropV) return bitmap;

        Bitmap rotatedBitmap;
        try {
            if (rotation == 0f) {
                rotatedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
            } else {
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postRotate(rotation);
                // Filtering is off; a right-angle rotation maps pixels one to one, so there is
                // nothing to interpolate.
                rotatedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, m, false);
            }
            if (rotatedBitmap == null) return bitmap;
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "Bitmap rotation failed: " + e.getMessage());
            return bitmap;
        }
        return rotatedBitmap;
    }

    /**
     * Posts the call to the main looper, so scanningFinished runs on the UI thread whatever thread
     * calls this. The arrays and bitmap are passed on without copying, and a null callback makes
     * the posted task do nothing.
     */
    static void dispatchResultCallback(final SyledexResultCallback callback, final Syledex.Result[] finalResults, final Bitmap[] resultImages, final Bitmap annotatedImage) {
        // Dispatch on the main thread
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.scanningFinished(finalResults, resultImages, annotatedImage);
                        }
                    }
                });
    }

    /**
     * Mutates recentlyReadByScannerVisible, which holds one timestamped entry per text. Unknown
     * texts are emitted and recorded. Known texts are emitted only once more than duplicatesDelay
     * seconds have passed since they were last emitted, and then their timestamp is renewed.
     * Synchronized on the class, so concurrent batches update the list one at a time.
     */
    static synchronized Syledex.Result[] filterRecentResults(ArrayList<DateStringPair<Date, String>> recentlyReadByScannerVisible, Syledex.Result[] scanningResultsFound, int duplicatesDelay) {
        List<Syledex.Result> filteredResults = new ArrayList<>();
        // Seconds to milliseconds in int arithmetic; delays above 2147483 seconds wrap around.
        int duplicateDelayMs = duplicatesDelay* 1000;
        List<DateStringPair<Date, String>> objectsToAdd = new ArrayList<>();
        List<DateStringPair<Date, String>> objectsToRemove = new ArrayList<>();

        for (Syledex.Result scanned : scanningResultsFound) {
            boolean include = false;
            DateStringPair<Date, String> matchedObject = null;

            for (DateStringPair<Date, String> visibleRecently : recentlyReadByScannerVisible) {
                if (visibleRecently.value.equals(scanned.textualData)) {
                    include = true;
                    matchedObject = visibleRecently;
                    break;
                }
            }

            if (!include) {
                filteredResults.add(scanned);
                // Recording immediately means a second copy of the same text later in this batch
                // finds this fresh entry and is dropped.
                recentlyReadByScannerVisible.add(new DateStringPair<>(new Date(), scanned.textualData));
            } else {
                if (matchedObject == null) continue;

                long currentTime = new Date().getTime();
                // Example with delay 5: seen at 0 s, emitted; at 3 s, dropped; at 6 s, emitted and
                // restamped at 6 s. A negative delay never re-emits a known text.
                if (currentTime - matchedObject.date.getTime() > duplicateDelayMs&&duplicateDelayMs>=0) {
                    filteredResults.add(scanned);
                    objectsToRemove.add(matchedObject);
                    objectsToAdd.add(new DateStringPair<>(new Date(), scanned.textualData));
                }
            }
        }

        // Renewals are applied after the loop, so each matched entry is swapped out exactly once.
        recentlyReadByScannerVisible.removeAll(objectsToRemove);
        recentlyReadByScannerVisible.addAll(objectsToAdd);

        return filteredResults.toArray(new Syledex.Result[0]);
    }

    /**
     * Crops the points' padded bounding box out of source. With blur, the box is blurred and the
     * polygon inside it is drawn sharp again; without blur, only the clipped area is copied. The
     * crop is then rotated by orientation. points must hold at least one point, and ctx is used
     * only to create the RenderScript context.
     */
    public static Bitmap cropBlurredRegion(
            Bitmap source,
            Syledex.BKPoint[] points,
            float boxHeight,
            float blurIntensity,
            int orientation,
            Context ctx) {

        float minX = points[0].x;
        float minY = points[0].y;
        float maxX = points[0].x;
        float maxY = points[0].y;
        for (int i = 1; i < points.length; i++) {
            float px = points[i].x;
            float py = points[i].y;
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
        }

        float width = maxX - minX;
        float height = maxY - minY;
        // Padding is boxHeight percent of the mean side. For example, a 100×60 box with boxHeight
        // 10 gives padding 8 and a 116×76 result. Zero or negative padding, or a blur, selects the
        // polygon clip below, so only the code itself is drawn sharp.
        float padding = ((width + height) / 2f) * boxHeight / 100f;
        float cropLeft = minX - padding;
        float cropTop = minY - padding;
        float totalWidth = width + 2f * padding;
        float totalHeight = height + 2f * padding;

        // A degenerate width returns a 1×1 blank bitmap instead of asking createBitmap for a zero
        // width.
        if (totalWidth <= 0) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        Bitmap result = Bitmap.createBitmap(
                (int) totalWidth, (int) totalHeight,
                Bitmap.Config.ARGB_8888);

        // Radius is blurIntensity percent of the mean padded side. Example: 116×76 at 10 gives
        // 9.6; at 30 it gives 28.8, which is cut to 25 below.
        float radiusF = (totalWidth + totalHeight) / 2f * blurIntensity / 100f;
        boolean shouldBlur = radiusF > 0.5f;

        Path qrPath = new Path();
        if (padding > 0 && !shouldBlur) {
            qrPath.addRect(0, 0, totalWidth, totalHeight, Path.Direction.CW);
        } else {
            qrPath.moveTo(points[0].x - cropLeft, points[0].y - cropTop);
            for (int i = 1; i < points.length; i++) {
                qrPath.lineTo(points[i].x - cropLeft, points[i].y - cropTop);
            }
            qrPath.close();
        }

        Rect srcRect = new Rect(
                (int) cropLeft,
                (int) cropTop,
                (int) (cropLeft + totalWidth),
                (int) (cropTop + totalHeight));
        Rect dstRect = new Rect(0, 0, (int) totalWidth, (int) totalHeight);
        Canvas canvas = new Canvas(result);


        if (shouldBlur) {

            // This first copy fills the whole padded box, and that copy is what gets blurred.
            canvas.drawBitmap(source, srcRect, dstRect, null);
            RenderScript rs = null;
            try {
                rs = RenderScript.create(ctx);

                // The output allocation has the input's type, and copyTo writes the blurred pixels
                // back into result. The finally block destroys the RenderScript context even if
                // the blur throws.
                Allocation input = Allocation.createFromBitmap(rs, result);
                Allocation output = Allocation.createTyped(rs, input.getType());

                @SuppressWarnings("deprecation")
                ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(
                        rs,
                        Element.U8_4(rs));

                // ScriptIntrinsicBlur accepts radii only up to 25, so larger values are capped.
                float clampedRadius = (radiusF > 25f) ? 25f : radiusF;
                blur.setRadius(clampedRadius);
                blur.setInput(input);
                blur.forEach(output);
                output.copyTo(result);
            } finally {
                if (rs != null) rs.destroy();
            }


            // Redrawing the source through the polygon clip leaves the code sharp and only its
            // surroundings blurred.
            canvas.clipPath(qrPath, Region.Op.INTERSECT);
            canvas.drawBitmap(source, srcRect, dstRect, null);
        } else {

            canvas.clipPath(qrPath, Region.Op.INTERSECT);
            canvas.drawBitmap(source, srcRect, dstRect, null);
        }

        int cleanOrientation = normalizeOrientation(orientation);
        Bitmap rotated = rotateBitmap(result, orientationToDegrees(cleanOrientation));
        // The unrotated intermediate is recycled only when rotation produced a new bitmap.
        if (rotated != result) result.recycle();
        return rotated;
    }

    /**
     * Accepts either a code 0–3 or degrees 90, 180 and 270, which map to 1, 2 and 3. Anything
     * else, including 0 degrees, becomes 0.
     */
    private static int normalizeOrientation(int o) {
        switch (o) {
            case 1: case 2: case 3: return o;
            case 90: return 1;
            case 180: return 2;
            case 270: return 3;
            default: return 0;
        }
    }

    /**
     * Code 0→90, 2→270, 3→180, and 1 or anything else →0. Example: an input of 270 normalizes to 3
     * and rotates the crop by 180 degrees.
     */
    private static int orientationToDegrees(int orientation) {
        switch (orientation) {
            case 0:
                return 90;
            case 2:
                return 270;
            case 3:
                return 180;
            default:
                return 0;
        }
    }




}
