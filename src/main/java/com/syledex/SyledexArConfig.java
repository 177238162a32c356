/*
 * Holds the AR overlay settings: mode, header and location styling, result limits and timing. Each
 * setter writes a public field and each getter reads it back, with no checks or clamping. Header
 * sizes, margins and the two location line widths are kept scaled: the setters multiply by 2.5
 * (header height and text heights) or 2 (margins and line widths) and the getters divide by the
 * same factor, so a value set through a setter reads back unchanged apart from float rounding.
 * resetArCache hands off to a Runnable that package code may place in cacheResetter.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

/**
 * The public fields can also be read and written directly; a direct write to a scaled field skips
 * the factor, so it must already be in scaled form, and a direct read returns the scaled value.
 */
public class SyledexArConfig {

    public SyledexARMode getARMode() {
        return arMode;
    }

    public boolean getContinueScanningOnLimit() {
        return continueScanningOnLimit;
    }

    public boolean getDisplayOnlyMatchedResults() {
        return displayOnlyMatchedResults;
    }

    public boolean getEmitResultsAtSessionEndOnly() {
        return emitResultsAtSessionEndOnly;
    }

    /**
     * Divides the stored value by 2.5; the default of 49.399998 reads as about 19.76.
     */
    public float getHeaderHeight() {
        return headerHeight / 2.5f;
    }

    /**
     * The stored margin is twice the set value, so the default 10 reads as 5.
     */
    public float getHeaderHorizontalTextMargin() {
        return headerHorizontalTextMargin / 2f;
    }

    /**
     * The default 40 reads as 16.
     */
    public float getHeaderMaxTextHeight() {
        return headerMaxTextHeight / 2.5f;
    }

    /**
     * The default 17.5 reads as 7; min and max are never checked against each other.
     */
    public float getHeaderMinTextHeight() {
        return headerMinTextHeight / 2.5f;
    }

    public SyledexARHeaderShowMode getHeaderShowMode() {
        return headerShowMode;
    }

    public int getHeaderTextColorNonSelected() {
        return headerTextColorNonSelected;
    }

    public int getHeaderTextColorSelected() {
        return headerTextColorSelected;
    }

    public String getHeaderTextFormat() {
        return headerTextFormat;
    }

    /**
     * The default 6 reads as 3.
     */
    public float getHeaderVerticalTextMargin() {
        return headerVerticalTextMargin / 2f;
    }

    public float getLocationTransitionSpeed() {
        return locationTransitionSpeed;
    }

    public SyledexARLocationType getLocationType() {
        return locationType;
    }

    /**
     * Reads nonSelectedLocationLineColor, the field that setNonSelectedLocationColor writes.
     */
    public int getNonSelectedLocationColor() {
        return nonSelectedLocationLineColor;
    }

    /**
     * The default 5 reads as 2.5; the selected line width uses the same factor.
     */
    public float getNonSelectedLocationLineWidth() {
        return nonSelectedLocationLineWidth / 2f;
    }

    public SyledexAROverlayRefresh getOverlayRefresh() {
        return overlayRefresh;
    }

    public int getResultDisappearanceDelayMs() {
        return resultDisappearanceDelayMs;
    }

    public int getResultLimit() {
        return resultLimit;
    }

    public boolean getReturnOnlyMatchedResults() {
        return returnOnlyMatchedResults;
    }

    public int getSelectedLocationColor() {
        return selectedLocationColor;
    }

    public float getSelectedLocationLineWidth() {
        return selectedLocationLineWidth / 2f;
    }

    public boolean isBarcodeThumbnailOnResultEnabled() {
        return barcodeThumbnailOnResult;
    }

    public boolean isDoubleTapToFreezeEnabled() {
        return doubleTapToFreezeEnabled;
    }

    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    /**
     * Does nothing while cacheResetter is null; otherwise runs it on the calling thread.
     */
    public void resetArCache() {
        if (cacheResetter != null)
            cacheResetter.run();
    }

    /**
     * Stores the given mode as is; despite the Enabled suffix it takes a SyledexARMode, and null
     * is not rejected.
     */
    public void setARModeEnabled(SyledexARMode arModeEnabled) {
        this.arMode = arModeEnabled;
    }

    public void setBarcodeThumbnailOnResultEnabled(boolean barcodeThumbnailOnResultEnabled) {
        this.barcodeThumbnailOnResult = barcodeThumbnailOnResultEnabled;
    }

    public void setContinueScanningOnLimit(boolean continueScanningOnLimit) {
        this.continueScanningOnLimit = continueScanningOnLimit;
    }

    public void setDisplayOnlyMatchedResults(boolean displayOnlyMatchedResults) {
        this.displayOnlyMatchedResults = displayOnlyMatchedResults;
    }

    public void setDoubleTapToFreezeEnabled(boolean doubleTapToFreezeEnabled) {
        this.doubleTapToFreezeEnabled = doubleTapToFreezeEnabled;
    }

    public void setEmitResultsAtSessionEndOnly(boolean emitResultsAtSessionEndOnly) {
        this.emitResultsAtSessionEndOnly = emitResultsAtSessionEndOnly;
    }

    /**
     * Multiplies by 2.5 before storing, e.g. 20 is stored as 50 and getHeaderHeight returns 20
     * again.
     */
    public void setHeaderHeight(float headerHeight) {
        this.headerHeight = headerHeight * 2.5f;
    }

    /**
     * Multiplies by 2 before storing, e.g. 4 is stored as 8 and read back as 4.
     */
    public void setHeaderHorizontalTextMargin(float headerHorizontalTextMargin) {
        this.headerHorizontalTextMargin = headerHorizontalTextMargin * 2f;
    }

    /**
     * Scaled by 2.5 on its own, without comparison to the min text height.
     */
    public void setHeaderMaxTextHeight(float headerMaxTextHeight) {
        this.headerMaxTextHeight = headerMaxTextHeight * 2.5f;
    }

    /**
     * Scaled by 2.5 on its own, without comparison to the max text height.
     */
    public void setHeaderMinTextHeight(float headerMinTextHeight) {
        this.headerMinTextHeight = headerMinTextHeight * 2.5f;
    }

    public void setHeaderShowMode(SyledexARHeaderShowMode headerShowMode) {
        this.headerShowMode = headerShowMode;
    }

    public void setHeaderTextColorNonSelected(int headerTextColorNonSelected) {
        this.headerTextColorNonSelected = headerTextColorNonSelected;
    }

    public void setHeaderTextColorSelected(int headerTextColorSelected) {
        this.headerTextColorSelected = headerTextColorSelected;
    }

    public void setHeaderTextFormat(String headerTextFormat) {
        this.headerTextFormat = headerTextFormat;

    }

    public void setHeaderVerticalTextMargin(float headerVerticalTextMargin) {
        // Multiplies by 2, e.g. 3 is stored as 6, the default value.
        this.headerVerticalTextMargin = headerVerticalTextMargin * 2f;
    }

    public void setImageResultEnabled(boolean imageResultEnabled) {
        this.imageResultEnabled = imageResultEnabled;
    }

    public void setLocationTransitionSpeed(float locationTransitionSpeed) {
        this.locationTransitionSpeed = locationTransitionSpeed;
    }

    public void setLocationType(SyledexARLocationType locationType) {
        this.locationType = locationType;
    }

    public void setNonSelectedLocationColor(int nonSelectedLocationColor) {
        this.nonSelectedLocationLineColor = nonSelectedLocationColor;
    }

    public void setNonSelectedLocationLineWidth(float nonSelectedLocationLineWidth) {
        // Multiplies by 2, e.g. 2.5 is stored as 5, the default value.
        this.nonSelectedLocationLineWidth = nonSelectedLocationLineWidth * 2f;
    }

    public void setOverlayRefresh(SyledexAROverlayRefresh overlayRefresh) {
        this.overlayRefresh = overlayRefresh;
    }

    /**
     * No range check; the value is kept in milliseconds as given, default 800.
     */
    public void setResultDisappearanceDelayMs(int resultDisappearanceDelayMs) {
        this.resultDisappearanceDelayMs = resultDisappearanceDelayMs;
    }

    /**
     * No range check; zero or negative values are stored as given.
     */
    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    public void setReturnOnlyMatchedResults(boolean returnOnlyMatchedResults) {
        this.returnOnlyMatchedResults = returnOnlyMatchedResults;
    }

    /**
     * Writes selectedLocationColor even though the parameter is named codeLocationSelectedColor.
     */
    public void setSelectedLocationColor(int codeLocationSelectedColor) {
        this.selectedLocationColor = codeLocationSelectedColor;
    }

    public void setSelectedLocationLineWidth(float selectedLocationLineWidth) {
        // Same factor of 2 as the non-selected width, so both widths read back as they were set.
        this.selectedLocationLineWidth = selectedLocationLineWidth * 2f;
    }
    /**
     * Package-private hook run by resetArCache; it starts null, and resetArCache skips it until
     * something assigns it.
     */
    Runnable cacheResetter;

    /** @hide */
    public int nonSelectedLocationLineColor = DefaultValues.DEFAULT_AR_ERROR_COLOR;
    /** @hide */
    public int selectedLocationColor = DefaultValues.DEFAULT_AR_SELECTED_COLOR;
    /** @hide */
    public float headerHeight = 49.399998f;
    /** @hide */
    public float headerMaxTextHeight = 40f;
    /** @hide */
    public float headerMinTextHeight = 17.5f;
    /** @hide */
    public int headerTextColorSelected = Color.BLACK;
    /** @hide */
    public int headerTextColorNonSelected = Color.WHITE;
    /** @hide */
    public float headerHorizontalTextMargin = 10f;
    /** @hide */
    public float headerVerticalTextMargin = 6f;
    /** @hide */
    public SyledexARHeaderShowMode headerShowMode = DefaultValues.DEFAULT_AR_HEADER_SHOW_MODE;
    /** @hide */
    public SyledexARLocationType locationType = DefaultValues.DEFAULT_AR_LOCATION_TYPE;
    /** @hide */
    public float nonSelectedLocationLineWidth = 5f;
    /** @hide */
    public float selectedLocationLineWidth = 5f;
    /** @hide */
    public SyledexARMode arMode = DefaultValues.DEFAULT_AR_MODE;
    /** @hide */
    public int resultDisappearanceDelayMs = 800;
    /** @hide */
    public float locationTransitionSpeed = 0.3f;
    /** @hide */
    public SyledexAROverlayRefresh overlayRefresh = DefaultValues.DEFAULT_AR_OVERLAY_REFRESH;
    /** @hide */
    public boolean doubleTapToFreezeEnabled = true;
    /** @hide */
    public String headerTextFormat = "[barcode_text]";
    /** @hide */
    public boolean imageResultEnabled = false;
    /** @hide */
    public boolean barcodeThumbnailOnResult = false;
    /** @hide */
    public int resultLimit = DefaultValues.DEFAULT_RESULT_LIMIT;
    /** @hide */
    public Boolean continueScanningOnLimit = DefaultValues.DEFAULT_FALSE;
    /** @hide */
    public Boolean emitResultsAtSessionEndOnly = DefaultValues.DEFAULT_FLAG;
    /** @hide */
    public boolean returnOnlyMatchedResults = true;
    /** @hide */
    public boolean displayOnlyMatchedResults = false;
}
