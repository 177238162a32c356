package com.syledex.overlaymanager;

/**
 * How often the AR overlay loop redraws: SMOOTH at 60 fps, NORMAL at 30. Stored as its ordinal in
 * JSON configs.
 */
public enum SyledexAROverlayRefresh {
    SMOOTH,
    NORMAL
}
