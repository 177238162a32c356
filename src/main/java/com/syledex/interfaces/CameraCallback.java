package com.syledex.interfaces;

/**
 * Camera lifecycle events reported by the camera managers.
 */
public interface CameraCallback {
    void onCameraReady();

    void onCameraOpened();

    void onCameraFailedToOpen(String message);
}
