package com.syledex;

/**
 * One barcode tracked by the AR overlay: its text and type, the location drawn now and the one it
 * moves to, selection and visibility, and the fade alpha multiplied into its paint.
 */
public class BarcodeCacheEntry {
    public String textualData;
    public String barcodeType;
    public Syledex.BKLocation currentLocation;
    public Syledex.BKLocation targetLocation;
    public boolean isSelected;
    public boolean isVisible;
    public boolean positionsChanged;
    public boolean shouldAnimate;
    public long lastDetectedTime;
    /**
     * A new entry is drawn fully opaque until a fade-out animator lowers it.
     */
    public float alpha = 1f;
    public float progress;
}
