package com.syledex;

import android.content.Context;
import android.graphics.Color;

import com.syledex.enums.SyledexResolution;
import com.syledex.enums.SyledexRoiCenterMark;

/**
 * Holds the decoder config created from the license key, plus view-side settings such as overlay,
 * ROI and feedback. The static methods and the constructor change process-wide decoder options
 * through Syledex.SetGlobalOption, and those options are shared by every instance.
 */
public class SyledexConfig {

    public SyledexArConfig arConfig = new SyledexArConfig();

    /**
     * Enables SDK logging.
     */
    public static boolean LogsEnabled = false;
    /**
     * Get the Syledex configuration instance
     *
     * @return the current {@link Syledex.Config} object.
     */
    public Syledex.Config getDecoderConfig() {
        return decoderConfig;
    }


    private final Syledex.Config decoderConfig;
    /** @hide */
    private int locationLineColor;
    /** @hide */
    private float locationLineWidth;
    /** @hide */
    private int roiLineColor;
    /** @hide */
    private float roiLineWidth;
    /** @hide */
    private float scanningIndicatorWidth;
    /** @hide */
    private int scanningIndicatorColor;
    /** @hide */
    private int roiOverlayBackgroundColor;
    /** @hide */
    private SyledexRoiCenterMark roiCenterMark;
    /** @hide */
    private int scanningIndicatorAnimation;
    /** @hide */
    private boolean closeSessionOnResult;
    /** @hide */
    private boolean imageResultEnabled;
    /** @hide */
    private boolean locationInImageResult;
    /** @hide */
    private boolean locationInPreview;
    /** @hide */
    private Syledex.BKRect regionOfInterest;
    /** @hide */
    private SyledexResolution syledexResolution;
    /** @hide */
    private boolean pinchToZoom;
    /** @hide */
    private boolean roiVisible;
    /** @hide */
    private boolean beepOnSuccess;
    /** @hide */
    private boolean vibrateOnSuccess;
    /** @hide */
    private int thresholdBetweenDuplicatesScans;
    /** @hide */
    private boolean thumbnailOnResult;
    /** @hide */
    private boolean showDuplicatesLocations;
    /** @hide */
    Syledex.BKRect appliedRegion;
    /** @hide */
    private boolean scanningIndicatorAlwaysVisible;
    /** @hide */
    private int powerSavingMode;
    /** @hide */
    public float currentZoomFactor;


    /**
     * @hide
     *
     */
    public SyledexConfig(Context contx, String key, Syledex.LicenseCheckListener listener) {

        // contx must not be null. Only its application context is passed to the decoder.
        this.decoderConfig = Syledex.InitializeWithLicenseKey(contx.getApplicationContext(), key, listener);
        decoderConfig.ConfigInit();



        locationLineColor = Color.RED;
        locationLineWidth = 4.0f;
        roiLineColor = DefaultValues.DEFAULT_ROI_FILL_COLOR;
        roiLineWidth = 4.0f;
        scanningIndicatorWidth = 4.0f;
        scanningIndicatorColor = DefaultValues.DEFAULT_AR_COLOR;
        roiOverlayBackgroundColor = DefaultValues.DEFAULT_SHADE_COLOR;
        scanningIndicatorAnimation = 0;
        closeSessionOnResult = true;
        imageResultEnabled = false;
        locationInImageResult = false;
        // Global option 0 is the thread limit, the same one SetThreadsLimit uses. Each new config
        // caps it at min(2, cores), so 8 cores gives 2 and 1 core gives 1. This overrides any
        // earlier SetThreadsLimit call.
        int allCores = Runtime.getRuntime().availableProcessors();
        Syledex.SetGlobalOption(0, Math.min(2,allCores));
        // The default ROI covers the whole preview: it starts at 0,0 and spans 100% by 100%.
        regionOfInterest = new Syledex.BKRect(0, 0, 100, 100);
        locationInPreview = true;
        pinchToZoom = false;
        roiVisible = false;
        roiCenterMark = DefaultValues.DEFAULT_ROI_CENTER_MARK;
        syledexResolution =DefaultValues.DEFAULT_RESOLUTION;
        beepOnSuccess = true;
        vibrateOnSuccess = false;
        thresholdBetweenDuplicatesScans = 5;
        thumbnailOnResult = true;
        showDuplicatesLocations = true;
        currentZoomFactor = 1.0f;
        powerSavingMode = 0;


    }


    public SyledexArConfig getArConfig() {
        return arConfig;
    }



    /**
     * Sets the resolution used during barcode scanning.
     *
     * @param resolution The desired {@link SyledexResolution} for scanning.
     */
    public void setSyledexResolution(SyledexResolution resolution) {
        this.syledexResolution = resolution;
    }

    /**
     * Enables or disables zooming using pinch gesture while scanning.
     *
     * @param enable {@code true} to allow pinch-to-zoom; {@code false} to disable.
     */
    public void setPinchToZoomEnabled(boolean enable) {
        this.pinchToZoom = enable;
    }

    /**
     * Sets the region of interest (ROI) as a percentage of the camera preview.
     *
     * @param left Left offset of ROI as a percentage of preview width (must be 0 to 99).
     * @param top Top offset of ROI as a percentage of preview height (must be 0 to 99).
     * @param width Width of ROI as percentage of preview width (must be above 0 and at most 100).
     * @param height Height of ROI as percentage of preview height (must be above 0 and at most 100).
     */
    public void setRegionOfInterest(float left, float top, float width, float height) {
        if (left < 0.0f || left > 99 || top < 0.0f || top > 99) {
            throw new IllegalArgumentException("left and top must be between 0 and 99");
        }
        if (width > 100 || width <= 0 || height > 100 || height <= 0) {
            throw new IllegalArgumentException("width and height must be between 1 and 100");
        }
        // Example: left 30 with width 80 passes the first two checks but reaches 110 here, so it
        // is rejected.
        if (left + width > 100 || top + height > 100) {
            throw new IllegalArgumentException("left + width and top + height must be <= 100");
        }
        // A new object is assigned rather than the old one mutated. appliedRegion may share the
        // old object, so mutating it in place would hide the change from updateRegionOfInterest.
        regionOfInterest = new Syledex.BKRect(left, top, width, height);
    }

    /**
     * Maps the region of interest from preview coordinates to the decoder's frame coordinates for the given
     * orientation and applies it. Returns false if the region was already applied and {@code force} is not set.
     */
    boolean updateRegionOfInterest(boolean force, int orientationType, int sourceWidth, int sourceHeight, int destWidth, int destHeight) {

        // Only the ROI fields are compared. When just the orientation or the frame sizes change,
        // force must be set to get a remap.
        if (!force && appliedRegion != null && appliedRegion.left == regionOfInterest.left && appliedRegion.top == regionOfInterest.top && appliedRegion.width == regionOfInterest.width && appliedRegion.height == regionOfInterest.height) {
            return false;
        }
        float left = regionOfInterest.left;
        float top = regionOfInterest.top;
        float width = regionOfInterest.width;
        float height = regionOfInterest.height;
        // Types 1 and 3 keep the axes, while 0 and 2 swap them. Types 3 and 2 additionally mirror
        // both axes, a 180-degree turn.
        switch (orientationType) {
            case 1:
            case 3: {

                // The source is centred in the destination along the mismatched axis: convert
                // percent to pixels, add half the margin, then convert back. Example: source
                // height 1000, destination 1200, top 10 and height 50 give top (100+100)/1200*100
                // ≈ 16.67 and height 500/1200*100 ≈ 41.67.
                if (sourceHeight != destHeight) {
                    top = (top / 100f * sourceHeight + (destHeight - sourceHeight) / 2f) / destHeight * 100f;
                    height = (height / 100f * sourceHeight) / destHeight * 100f;
                } else if (sourceWidth != destWidth) {
                    left = (left / 100f * sourceWidth + (destWidth - sourceWidth) / 2f) / destWidth * 100f;
                    width = (width / 100f * sourceWidth) / destWidth * 100f;
                }
                if (orientationType == 3) {
                    // Example: top 10 with height 50 becomes top 40.
                    float newTop = 100f - (top + height);
                    float newLeft = 100f - (left + width);
                    top = newTop;
                    left = newLeft;
                }
                decoderConfig.SetRegionOfInterest(left, top, width, height);
                // This stores a reference, not a copy. Change detection depends on
                // setRegionOfInterest replacing the object.
                appliedRegion = regionOfInterest;
                return true;
            }
            case 0:
            case 2: {
                float newLeft;
                float newTop;
                float newWidth;
                float newHeight;

                if (sourceHeight != destHeight) {

                    // Axes swap here: the preview's top/height become the decoder's left/width,
                    // and the preview's right edge becomes the decoder's top.
                    newLeft = (top / 100f * sourceHeight + (destHeight - sourceHeight) / 2f) / destHeight * 100f;
                    newTop = 100f - (left + width);
                    newWidth = (height / 100f * sourceHeight) / destHeight * 100f;
                    newHeight = width;

                } else if (sourceWidth == destWidth) {

                    newLeft = top;
                    newTop = 100f - (left + width);
                    newWidth = height;
                    newHeight = width;

                } else {

                    newLeft = top;
                    // Widths differ: the right edge in pixels, shifted by the centring margin, is
                    // measured from the destination's far side.
                    newTop = (destWidth - ((left + width) / 100f * sourceWidth + (destWidth - sourceWidth) / 2f)) / destWidth * 100f;
                    newWidth = height;
                    newHeight = (width / 100f * sourceWidth) / destWidth * 100f;
                }

                // The same 180-degree mirror as type 3, applied after the swap.
                if (orientationType == 2) {
                    newTop = 100f - (newTop + newHeight);
                    newLeft = 100f - (newLeft + newWidth);
                }
                decoderConfig.SetRegionOfInterest(newLeft, newTop, newWidth, newHeight);
                appliedRegion = regionOfInterest;
                return true;
            }
            // Any other orientation type passes the ROI through unmapped.
            default:
                decoderConfig.SetRegionOfInterest(left, top, width, height);
                appliedRegion = regionOfInterest;
                return true;
        }
    }

    /**
     * Gets the current region of interest (ROI) as a {@link Syledex.BKRect}.
     *
     * <p>
     * The returned rectangle specifies the area as percentages of the preview dimensions.
     * </p>
     *
     * @return A {@link Syledex.BKRect} representing the region of interest.
     */
    public Syledex.BKRect getRegionOfInterest() {
        // A copy is returned, so callers cannot mutate regionOfInterest and leave appliedRegion
        // silently equal to it.
        return new Syledex.BKRect(regionOfInterest.left, regionOfInterest.top, regionOfInterest.width, regionOfInterest.height);
    }

    /**
     * Enables or disables the display of the region of interest (ROI) on the preview.
     *
     * @param enable {@code true} to display ROI; {@code false} to hide it.
     */
    public void setRegionOfInterestVisible(boolean enable) {
        this.roiVisible = enable;
    }

    /**
     * Sets the center mark style displayed inside the region of interest (ROI).
     *
     * <p>
     * Passing {@code null} sets {@link SyledexRoiCenterMark#NONE}.
     * </p>
     *
     * @param mark The desired ROI center mark style, or {@code null} to disable.
     */
    public void setRoiCenterMark(SyledexRoiCenterMark mark) {
        roiCenterMark = mark != null ? mark : SyledexRoiCenterMark.NONE;
    }

    /**
     * Gets whether an image result is returned with the barcode result.
     *
     * @return {@code true} if image results are enabled; otherwise, {@code false}.
     */
    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    /**
     * Enables or disables returning an image result with each barcode scan.
     *
     * @param enable {@code true} to enable image result; {@code false} to disable.
     */
    public void setImageResultEnabled(boolean enable) {
        this.imageResultEnabled = enable;
    }

    /**
     * Gets whether barcode location coordinates are included in the image result.
     *
     * @return {@code true} if location info is included in the image result; otherwise, {@code false}.
     */
    public boolean isLocationInImageResultEnabled() {
        return locationInImageResult;
    }

    /**
     * Enables or disables including barcode location info in the image result.
     *
     * @param enable {@code true} to include barcode location in image result; {@code false} to exclude.
     */
    public void setLocationInImageResultEnabled(boolean enable) {
        this.locationInImageResult = enable;
    }

    /**
     * Gets whether barcode location is displayed on the preview.
     *
     * @return {@code true} if barcode location is shown on preview; otherwise, {@code false}.
     */
    public boolean isLocationInPreviewEnabled() {
        return locationInPreview;
    }

    /**
     * Enables or disables display of barcode location on the preview.
     *
     * @param enable {@code true} to show barcode location on preview; {@code false} to hide.
     */
    public void setLocationInPreviewEnabled(boolean enable) {
        this.locationInPreview = enable;
    }

    /**
     * Enables or disables beep sound feedback when a barcode is decoded successfully.
     *
     * @param enable {@code true} to enable beep sound; {@code false} to disable.
     */
    public void setBeepOnSuccessEnabled(boolean enable) {
        this.beepOnSuccess = enable;
    }

    /**
     * Gets whether beep sound feedback is enabled upon successful barcode decoding.
     *
     * @return {@code true} if beep feedback is enabled; otherwise, {@code false}.
     */
    public boolean isBeepOnSuccessEnabled() {
        return beepOnSuccess;
    }

    /**
     * Enables or disables vibration feedback when a barcode is decoded successfully.
     *
     * @param enable {@code true} to enable vibration feedback; {@code false} to disable.
     */
    public void setVibrateOnSuccessEnabled(boolean enable) {
        this.vibrateOnSuccess = enable;
    }

    /**
     * Gets whether vibration feedback is enabled upon successful barcode decoding.
     *
     * @return {@code true} if vibration feedback is enabled; otherwise, {@code false}.
     */
    public boolean isVibrateOnSuccessEnabled() {
        return vibrateOnSuccess;
    }

    /**
     * Sets the threshold for filtering out duplicate barcode scans.
     *
     * @param threshold The threshold between duplicate scans.
     */
    public void setThresholdBetweenDuplicatesScans(int threshold) {
        thresholdBetweenDuplicatesScans = threshold;
    }

    /**
     * Enables or disables the thumbnail on result.
     *
     * @param enable {@code true} to enable thumbnail display; {@code false} to disable.
     */
    public void setThumbnailOnResultEnabled(boolean enable) {
        this.thumbnailOnResult = enable;
    }

    /**
     * Gets whether a thumbnail is shown on result.
     *
     * @return {@code true} if thumbnails are shown; otherwise, {@code false}.
     */
    public boolean getThumbnailOnResulEnabled() {
        return thumbnailOnResult;
    }

    /**
     * Sets whether locations of duplicate barcodes are shown.
     *
     * @param enable {@code true} to show duplicate locations; {@code false} to hide.
     */
    public void setShowDuplicatesLocations(boolean enable) {
        this.showDuplicatesLocations = enable;
    }

    /**
     * Gets whether locations of duplicate barcodes are shown.
     *
     * @return {@code true} if duplicate locations are shown; otherwise, {@code false}.
     */
    public boolean getShowDuplicatesLocations() {
        return showDuplicatesLocations;
    }

    /**  Sets the line width of the scanning indicator. */
    public void setScanningIndicatorWidth(float width) {
        this.scanningIndicatorWidth = width;
    }

    /**
     * Sets the animation type used for the scanning indicator.
     *
     */
    public void setScanningIndicatorAnimation(int animation) {
        this.scanningIndicatorAnimation = animation;
    }

    /**
     * Sets whether the scanning indicator is always visible.
     *
     * @param enabled {@code true} to always show the scanning indicator.
     */
    public void setScanningIndicatorAlwaysVisible(boolean enabled) {
        this.scanningIndicatorAlwaysVisible = enabled;
    }

    /**
     * Sets the stroke color used in drawing the borders of the region of interest rectangle.
     *
     * @param color The new stroke color of the border of the region of interest rectangle.
     */
    public void setRoiLineColor(int color) {
        this.roiLineColor = color;
    }
    /**
     * Sets the color of the scanning indicator lines.
     *
     * @param color The new color of the scanning indicator lines.
     */
    public void setScanningIndicatorColor(int color) {
        this.scanningIndicatorColor = color;
    }
    /**
     * Sets the region of interest outlining stroke width (the default value is 4).
     *
     * @param pixels The new width of the stroke.
     */
    public void setRoiLineWidth(float pixels) {
        this.roiLineWidth = pixels;
    }

    /** Returns the stroke color used in drawing the borders of the region of interest rectangle. */
    public int getRoiLineColor() {
        return roiLineColor;
    }

    /**  Gets the line width of the scanning indicator. */
    public float getScanningIndicatorWidth() {
        return scanningIndicatorWidth;
    }

    /**  Returns the width of the region of interest outlining stroke. */
    public float getRoiLineWidth() {
        return roiLineWidth;
    }
    /**  Gets the animation type currently used for the scanning indicator. */
    public int getScanningIndicatorAnimation() {
        return scanningIndicatorAnimation;
    }
    /**
     * Returns whether the scanning indicator is always visible.
     *
     * @return {@code true} if the scanning indicator is always shown.
     */
    public boolean isScanningIndicatorAlwaysVisible() {
        return scanningIndicatorAlwaysVisible;
    }

    /**
     * Sets the background color applied to areas outside the region of interest (ROI).
     *
     * @param color The ARGB color to use for the background behind the ROI.
     */
    public void setRoiOverlayBackgroundColor(int color) {
        this.roiOverlayBackgroundColor = color;
    }

    /**
     * Gets the ROI overlay background color.
     *
     * @return The background color used outside of the region of interest.
     */
    public int getRoiOverlayBackgroundColor() {
        return roiOverlayBackgroundColor;
    }


    /** Returns the color of the scanning indicator. */
    public int getScanningIndicatorColor() {
        return scanningIndicatorColor;
    }

    /** Returns whether the capture session is closed as soon as some results are found. */
    public boolean isCloseSessionOnResultEnabled() {
        return closeSessionOnResult;
    }





    /**
     * Enables or disables auto-closing of the capture session when a result is found.
     *
     * @param enable Enabled if {@code true}, disabled if {@code false}.
     */
    public void setCloseSessionOnResultEnabled(boolean enable) {
        this.closeSessionOnResult = enable;
    }

    /**
     * Sets the color in which the location of the barcode is drawn.
     *
     * @param color The color to use.
     */
    public void setLocationLineColor(int color) {
        this.locationLineColor = color;
    }

    /**
     * Returns the color in which the location of the barcode is drawn.
     *
     */
    public int getLocationLineColor() {
        return this.locationLineColor;
    }

    /**
     * Sets the thickness of the stroke of the location of the barcode.
     *
     */
    public void setLocationLineWidth(float width) {
        this.locationLineWidth = width;
    }

    /**
     * Returns the thickness of the stroke of the location of the barcode.
     *
     * @return current location line width.
     */
    public float getLocationLineWidth() {
        return this.locationLineWidth;
    }





    public SyledexResolution getSyledexResolution() {return this.syledexResolution;}

    public boolean isPinchToZoomEnabled() {
        return pinchToZoom;
    }

    public boolean isRegionOfInterestVisible() {
        return roiVisible;
    }

    public SyledexRoiCenterMark getRoiCenterMark() {
        return roiCenterMark;
    }

    public int getThresholdBetweenDuplicatesScans() {
        return thresholdBetweenDuplicatesScans;
    }

    /** @hide */
    public void setPowerSavingMode(int powerSavingMode) {
        // 0 means off. BKDResultListener treats any value above 0 as power saving on.
        this.powerSavingMode = powerSavingMode;
    }

    /** @hide */
    public int getPowerSavingMode() {
        return powerSavingMode;
    }

    /**
     * Global option 2 is process-wide. It is written as 1 or 0, and any read-back value other than
     * 1 counts as disabled.
     */
    public static void SetMulticodeCachingEnabled(boolean enabled) {
        Syledex.SetGlobalOption(2,enabled?1:0);
    }

    public static boolean IsMulticodeCachingEnabled() {
        return (Syledex.GetGlobalOption(2) == 1);
    }

    /**
     * Global option 3 holds the duration in milliseconds and is passed through unchecked.
     */
    public static void SetMulticodeCachingDuration(int durationInMs) {
        Syledex.SetGlobalOption(3,durationInMs);
    }

    public static int GetMulticodeCachingDuration() {
        return Syledex.GetGlobalOption(3);
    }

    public static void SetThreadsLimit(int threadsLimit) {
        int cpuCoresAvailable = Runtime.getRuntime().availableProcessors();
        // Only the upper bound is checked against availableProcessors(). Zero or negative values
        // go to the decoder as given.
        if (threadsLimit > cpuCoresAvailable) {
            throw new IllegalArgumentException("threadsLimit exceed the number of available CPU cores");
        }
        Syledex.SetGlobalOption(0,threadsLimit);
    }

    public static int GetThreadsLimit() {
        return Syledex.GetGlobalOption(0);
    }


}
