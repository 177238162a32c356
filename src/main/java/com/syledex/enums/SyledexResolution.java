package com.syledex.enums;

/**
 * Requested camera preview size, width being the sensor's long side. Stored as its ordinal in
 * JSON configs.
 */
public enum SyledexResolution {
    HD(1280, 720),
    FHD(1920, 1080);

    private final int width;
    private final int height;

    SyledexResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
