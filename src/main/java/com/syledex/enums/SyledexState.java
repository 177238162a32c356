package com.syledex.enums;

/**
 * Lifecycle state of the scanner view's camera and decoding.
 */
public enum SyledexState {
    CAMERA_NOT_READY,
    REQUESTING_PERMISSION,
    CAMERA_IS_OPENING,
    CAMERA_READY,
    PREVIEW_ACTIVE,
    DECODING_ACTIVE
}
