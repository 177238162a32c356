/*
 * Base class for camera controllers, keeping the state they share: preview size and surface,
 * requested fps, resolution, flash, zoom, focus timing, exposure, and weak references to the
 * camera and preview-frame callbacks. Subclasses do the hardware work through the abstract
 * methods, while openCamera resets the per-session values and attaches the surface.
 * setCameraResolution and updateCameraOrientation take extra steps when the instance is a
 * LegacyCameraManager. applyPreviewSize needs previewSize and surfaceView both set beforehand.
 */
package com.syledex.cameramanager;

import android.util.Size;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

public abstract class BKDCameraManager {

    Size previewSize;
    BKDAutoFitSurfaceView surfaceView;
    /**
     * Callbacks are held weakly, so get() returns null once the callback has been collected.
     */
    WeakReference<CameraCallback> cameraCallbackRef;

    final int defaultFps = 30;
    /**
     * setRequestedFps falls back to defaultFps when given zero or a negative value.
     */
    protected int requestedFps = defaultFps;

    SyledexResolution resolution = SyledexResolution.HD;
    boolean initialFlash, flashSupported, flashOn;
    float initialZoom, zoomState;
    int focusPeriodMs;

    final int focusLockMs = 1500;
    final int focusTimeoutMs= 2500;
    final int maxFocusAttempts = 6;
    /**
     * -1 marks the maximum zoom as not yet known; openCamera and getCameraParams both reset it to
     * this.
     */
    float maxZoom;
    WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    String cameraId;
    /**
     * A null focusTimer means no timer is running, and cancelFocusTimer always leaves it null.
     */
    Timer focusTimer;

    boolean autoFocusCenter = false;
    int dynamicExposure = 0;
    boolean videoStabilization = false;

    SyledexCameraPosition cameraPosition = SyledexCameraPosition.BACK;
    /**
     * NaN means no compensation has been requested. Test it with Float.isNaN, because NaN never
     * equals itself.
     */
    float exposureCompensation = Float.NaN;
    private static final String TAG = BKDCameraManager.class.getSimpleName();

    public BKDCameraManager() {

    }

    /**
     * Does nothing here; a subclass can override it.
     */
    public void releaseCameraThread() {
    }

    public abstract void closeCamera();

    /**
     * Resets per-session state before attaching a new surface: focus period 0, maximum zoom
     * unknown, zoom 1, flash unsupported and off.
     */
    public void openCamera(BKDAutoFitSurfaceView surfaceView) {
        focusPeriodMs = 0;
        maxZoom = -1;
        flashSupported = false;
        zoomState = 1;
        flashOn = false;

        this.surfaceView = surfaceView;
    }

    public abstract void startCameraPreview();
    public abstract void stopCameraPreview(boolean stopRequested);
    public abstract void startCameraFocusing();
    public void setInitialFlash(boolean flashOn) {
        this.initialFlash = flashOn;
    }
    public abstract void setFlashState(boolean flashOn);
    public abstract void setVideoStabilization(boolean videoStabilization);
    public abstract void setDynamicExposure(int level);
    public abstract int getCurrentCameraPosition();
    public abstract float getMaxCameraZoom();
    public abstract void setCameraZoom(float camera_zoom);
    public abstract void setAutoFocusCenter(boolean autoFocusCenter);

    public abstract void setCamera(SyledexCameraPosition syledexCameraPosition);
    public abstract boolean isFlashAvailable();
    /**
     * Resets the same per-session values as openCamera but leaves the surface untouched.
     */
    public void getCameraParams() {
        focusPeriodMs = 0;
        maxZoom = -1;
        flashSupported = false;
        zoomState = 1;
        flashOn = false;
    }

    public void setCameraCallback(final CameraCallback callback) {
        this.cameraCallbackRef = new WeakReference<>(callback);
    }

    /**
     * With changePreview set, the surface is resized to previewSize at once. Legacy managers then
     * report onCameraReady themselves, so setCameraCallback must have been called first.
     */
    public void setCameraResolution(SyledexResolution resolution, boolean changePreview) {
        this.resolution = resolution;
        if(changePreview) {
            applyPreviewSize();
            if(this instanceof LegacyCameraManager) {
                // If the callback has already been collected, onCameraReady is skipped without
                // notice.
                CameraCallback callback = cameraCallbackRef.get();
                if(callback != null) {
                    callback.onCameraReady();
                }
            }
        }
    }

    public SyledexResolution getCameraResolution() {
        return resolution;
    }

    public void setInitialZoom(float initialZoom) {
        this.initialZoom = initialZoom;
    }

    public float getCurrentZoomState() {
        return zoomState;
    }


    /**
     * Only a LegacyCameraManager reacts; for other managers this call does nothing.
     */
    public void updateCameraOrientation() {
        if(this instanceof LegacyCameraManager) {
            ((LegacyCameraManager) this).updateDisplayOrientation();
        }
    }

    /**
     * The surface view gets previewSize's width and height as its aspect ratio; the view-finder
     * size is only logged.
     */
    void applyPreviewSize() throws SyledexException {
        SyledexLog.i(TAG, "View finder size: " + surfaceView.getWidth() + " x " + surfaceView.getHeight());
        SyledexLog.i(TAG, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());

        surfaceView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
    }

    void cancelFocusTimer() {
        // cancel stops the timer's scheduled tasks and purge drops them from its queue. The field
        // is set to null either way, so a second call is harmless.
        if(focusTimer != null) {
            focusTimer.cancel();
            focusTimer.purge();
        }
        focusTimer = null;
    }

    public void setRequestedFps(int requestedFps) {
        // For example, 15 stays 15, while 0 or -5 becomes 30. The value is only stored here, and
        // the camera implementation applies it.
        this.requestedFps = (requestedFps > 0) ? requestedFps : defaultFps;
        SyledexLog.i(TAG, "Requested camera FPS=" + this.requestedFps + " (apply in camera impl)");
    }

    public int getRequestedFps() {
        return requestedFps;
    }
}
