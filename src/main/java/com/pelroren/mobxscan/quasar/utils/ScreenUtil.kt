/*
 * Relates a Syledex scan result and the on-screen aimer to the viewfinder in percent coordinates.
 * isAimerOverBarcode turns the aimer icon's center into a percentage of the viewfinder, takes the
 * barcode center from getBoundingBoxFromPoints in camera pixels, and scales it by the resolution,
 * with axes rotated in portrait. It reports a match when the two centers are less than 15 percent
 * units apart. calculateRoiFromView turns the aimer's bounds into a padded region of interest in
 * the same percent space. Both give a negative result when either view has no visible area.
 */
package com.pelroren.mobxscan.quasar.utils

import android.content.res.Configuration
import android.graphics.Rect
import android.util.Log
import android.view.View
import com.syledex.Syledex
import com.syledex.enums.SyledexResolution
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object ScreenUtil {

    private const val TAG = "ScreenUtil"

    /**
     * Axis-aligned box around all points; toInt truncates toward zero, so points (10.7, 5) and (3,
     * 20.2) give Rect(3, 5, 10, 20).
     */
    fun getBoundingBoxFromPoints(points: Array<Syledex.BKPoint>): Rect {

        if (points.isEmpty()) {
            // A result with no points gets a zero box whose center is (0, 0), so it is treated as
            // a barcode at the frame's origin.
            return Rect(0, 0, 0, 0)
        }

        // Seeding from the first point lets the loop start at index 1.
        var minX = points[0].x
        var minY = points[0].y
        var maxX = points[0].x
        var maxY = points[0].y

        for (i in 1 until points.size) {
            minX = min(minX, points[i].x)
            minY = min(minY, points[i].y)
            maxX = max(maxX, points[i].x)
            maxY = max(maxY, points[i].y)
        }

        return Rect(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt())

    }

    fun isAimerOverBarcode(
        result: Syledex.Result,
        syledexResolution: SyledexResolution?,
        syledexView: View,
        aimerIconView: View
    ): Boolean {

        val syledexViewRect = Rect()
        // getGlobalVisibleRect returns false when the view has no visible area on screen, and the
        // check then ends as a miss.
        if (!syledexView.getGlobalVisibleRect(syledexViewRect)) return false

        val aimerIconViewRect = Rect()
        if (!aimerIconView.getGlobalVisibleRect(aimerIconViewRect)) return false

        // 1. Calculate percentages relative to viewfinder
        val aimerRelXPercent = (aimerIconViewRect.centerX() - syledexViewRect.left).toFloat() / syledexViewRect.width() * 100f
        // Uses the icon's center relative to the viewfinder's top-left, so an icon centred in the
        // viewfinder gives (50, 50).
        val aimerRelYPercent = (aimerIconViewRect.centerY() - syledexViewRect.top).toFloat() / syledexViewRect.height() * 100f

        // 2. Calculate barcode center percentage correctly
        val allowedWidth = syledexResolution?.width?.toFloat() ?: 1920f
        // With no resolution given, barcode points are read as lying on a 1920x1080 frame.
        val allowedHeight = syledexResolution?.height?.toFloat() ?: 1080f
        
        val barcodePoints = result.location.points
        val bbox = getBoundingBoxFromPoints(barcodePoints)
        val barcodeX = bbox.centerX().toFloat()
        val barcodeY = bbox.centerY().toFloat()

        val isPortrait = syledexView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // In Portrait mode, we swap the barcode coordinates to match the 90-degree rotation of the preview
        val (barcodeXPercent, barcodeYPercent) = if (isPortrait) {
            // Estimated mapping for 90-degree clockwise rotation:
            // screenX (percent) = (1.0 - rawY / allowedHeight) * 100
            // screenY (percent) = (rawX / allowedWidth) * 100
            (1.0f - barcodeY / allowedHeight) * 100f to (barcodeX / allowedWidth) * 100f
        } else {
            // Landscape: screenX = rawX, screenY = rawY
            (barcodeX / allowedWidth) * 100f to (barcodeY / allowedHeight) * 100f
        }

        // 3. Calculate Euclidean distance in "Percent Space"
        val dx = aimerRelXPercent - barcodeXPercent
        val dy = aimerRelYPercent - barcodeYPercent
        // Portrait example on 1920x1080: raw center (960, 270) maps to (75, 50), so an aimer at
        // (50, 50) is 25 away and misses.
        val distance = sqrt(dx * dx + dy * dy)

        Log.d(TAG, "Aimer: (${aimerRelXPercent}%, ${aimerRelYPercent}%) | Barcode: (${barcodeXPercent}%, ${barcodeYPercent}%) | Dist: ${distance}% | Raw: ($barcodeX, $barcodeY) on ${allowedWidth}x$allowedHeight")

        // 4. Proximity threshold (e.g. 15%)
        val threshold = 15f
        // Strict less-than, so a distance of exactly 15 is a miss; each axis is a percent of its
        // own length, so on a non-square view the same threshold spans different pixel distances
        // horizontally and vertically.
        return distance < threshold
    }

    /**
     * Calculates the ROI in percentages [0.0 - 100.0] relative to the SyledexView
     * based on the position of the AimerIconView.
     */
    fun calculateRoiFromView(
        syledexView: View,
        aimerIconView: View
    ): Syledex.BKRect? {

        val syledexViewRect = Rect()
        if (!syledexView.getGlobalVisibleRect(syledexViewRect)) {
            Log.e(TAG, "SyledexView is not visible")
            return null
        }

        val aimerIconViewRect = Rect()
        if (!aimerIconView.getGlobalVisibleRect(aimerIconViewRect)) {
            Log.e(TAG, "AimerIconView is not visible")
            return null
        }

        // Calculate relative coordinates in pixels
        val relX = (aimerIconViewRect.left - syledexViewRect.left).toFloat()
        // Uses the icon's top-left corner rather than its center, because it becomes the origin of
        // the ROI rectangle.
        val relY = (aimerIconViewRect.top - syledexViewRect.top).toFloat()

        // Convert to percentages
        val roiX = (relX / syledexViewRect.width()) * 100f
        val roiY = (relY / syledexViewRect.height()) * 100f
        val roiW = (aimerIconViewRect.width().toFloat() / syledexViewRect.width()) * 100f
        val roiH = (aimerIconViewRect.height().toFloat() / syledexViewRect.height()) * 100f

        // ROI padding on each side: 20% of the width and 10% of the height
        val paddingWPercent = roiW * 0.20f
        val paddingHPercent = roiH * 0.10f

        // Example: viewfinder 1000x2000 at the origin, aimer 200x200 at (400, 900) gives ROI (40,
        // 45, 20, 10), padding 4 and 1, and padded (36, 44, 28, 12).
        val paddedX = (roiX - paddingWPercent).coerceIn(0f, 100f)
        val paddedY = (roiY - paddingHPercent).coerceIn(0f, 100f)
        // Width is capped at 100 - paddedX so the box never runs past the right edge; the height
        // is capped the same way at the bottom.
        val paddedW = (roiW + (paddingWPercent * 2)).coerceIn(0f, 100f - paddedX)
        val paddedH = (roiH + (paddingHPercent * 2)).coerceIn(0f, 100f - paddedY)

        Log.d(TAG, "Calculated ROI (with padding): L=$paddedX, T=$paddedY, W=$paddedW, H=$paddedH")

        // Values are passed in the order left, top, width and height, all in percent of the
        // viewfinder.
        return Syledex.BKRect(paddedX, paddedY, paddedW, paddedH)
    }

}
