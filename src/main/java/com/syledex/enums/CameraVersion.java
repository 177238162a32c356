package com.syledex.enums;

/**
 * The Android camera API a camera manager runs on: android.hardware.Camera (1) or camera2 (2).
 */
public enum CameraVersion {
    CAMERA_VERSION_1,
    CAMERA_VERSION_2
}
