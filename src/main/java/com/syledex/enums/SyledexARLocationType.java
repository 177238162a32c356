package com.syledex.enums;

/**
 * How the AR overlay outlines a barcode. Stored as its ordinal in JSON configs.
 */
public enum SyledexARLocationType {
    TIGHT,
    BOUNDINGBOX,
    NONE
}
