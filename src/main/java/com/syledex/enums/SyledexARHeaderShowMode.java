package com.syledex.enums;

/**
 * When the AR overlay draws a header above a location. Stored as its ordinal in JSON configs.
 */
public enum SyledexARHeaderShowMode {
    ALWAYS,
    ONSELECTED
}
