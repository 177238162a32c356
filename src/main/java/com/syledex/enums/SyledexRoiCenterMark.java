package com.syledex.enums;

/**
 * Mark drawn at the centre of the region of interest.
 */
public enum SyledexRoiCenterMark {
    NONE,
    POINT;

    /**
     * The constant with this name, ignoring case; NONE for null or an unknown name.
     */
    public static SyledexRoiCenterMark fromString(String name) {
        for (SyledexRoiCenterMark mark : values()) {
            if (mark.name().equalsIgnoreCase(name)) {
                return mark;
            }
        }
        return NONE;
    }
}
