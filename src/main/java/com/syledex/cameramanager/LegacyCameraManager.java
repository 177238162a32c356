/*
 * Drives one device camera through the android.hardware.Camera API for the base camera manager.
 * openCamera picks the first camera facing the requested way and opens it. It then reads zoom and
 * torch support and sets display orientation, preview size and initial parameters. A task posted
 * to the surface view then builds the frame callback, attaches the preview holder and reports
 * ready or failure through the weakly held CameraCallback. startCameraPreview queues six frame
 * buffers, starts the preview, reapplies the initial torch and zoom and starts focusing, and each
 * frame goes to the weakly held frames callback before its buffer is returned. Camera errors are
 * mostly caught and logged, not thrown.
 */
package com.syledex.cameramanager;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages lifecycle and configuration for the legacy {@link android.hardware.Camera} API.
 */
class LegacyCameraManager extends BKDCameraManager {
  private static final String TAG = "a";

  /**
   * Null until openCamera opens a camera and again after closeCamera; every method here checks it
   * before touching the device.
   */
  private Camera camera;
  /**
   * Built only inside the task openCamera posts to the surface view, so startCameraPreview
   * registers it only after that task has run.
   */
  private Camera.PreviewCallback previewCallback;
  /**
   * openCamera overwrites this with the facing of each camera it examines, so afterwards it holds
   * the chosen camera's facing, or the last one examined when none matched.
   */
  private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
  /**
   * Created by stopCameraPreview(false) when the torch is on; kept so later starts and closes can
   * remove the delayed stop.
   */
  private Handler handler;
  // Resets zoom and stops the preview once the torch has been switched off
  private Runnable stopPreviewTask = new Runnable() {
    @Override
    public void run() {
      if (LegacyCameraManager.this.zoomState != 1.0F) {
        LegacyCameraManager.this.setCameraZoom(1.0F);
      }
      if (camera != null) {
        camera.stopPreview();
      }
    }
  };


  /**
   * Only stores the identifiers and weak callback references; no camera is opened until
   * openCamera, and every use of a reference checks get() for null.
   */
  LegacyCameraManager(String cameraId, WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef, WeakReference<CameraCallback> cameraCallback) {
    this.cameraId = cameraId;
    this.previewFramesCallbackRef = previewFramesCallbackRef;
    this.cameraCallbackRef = cameraCallback;
  }

  @Override
  public void closeCamera() {
    // Dropping the delayed stop first keeps it from running against a camera that is being
    // released; stopCameraPreview(true) then stops at once, with no torch or zoom reset.
    if (handler != null)
      handler.removeCallbacks(stopPreviewTask);

    if (this.camera != null) {
      this.stopCameraPreview(true);
      this.camera.release();
    }

    this.camera = null;
    this.surfaceView = null;
  }

  @Override
  public float getMaxCameraZoom() {
    // maxZoom holds the maximum ratio read by readMaxZoom.
    return this.maxZoom;
  }

  @Override
  public int getCurrentCameraPosition() {
    return this.cameraFacing;
  }

  @Override
  public boolean isFlashAvailable() {
    // flashSupported holds torch support set by checkFlashSupport.
    return this.flashSupported;
  }

  @Override
  public void setCameraZoom(float zoom) {

    // readMaxZoom only raises maxZoom when the camera reports a maximum ratio above 100; below
    // 1.0 zoom is treated as unavailable.
    if (this.camera == null || this.maxZoom < 1.0F) {
      return;
    }

    // Clamp the request to the range from 1.0 to maxZoom.
    if (zoom > this.maxZoom) {
      zoom = this.maxZoom;
    } else if (zoom < 1.0F) {
      zoom = 1.0F;
    }

    // Recorded before the parameters are sent, so startCameraPreview compares initialZoom against
    // the clamped request.
    this.zoomState = zoom;

    try {
      Camera.Parameters params = this.camera.getParameters();
      List<Integer> zoomRatios = params.getZoomRatios();
      // The camera lists ratios in hundredths, so zoom 2.5 becomes 250, and an exact match's index
      // is what setZoom expects.
      int iZoomVal = (int)(zoom * 100);
      int iZoom = zoomRatios.indexOf(iZoomVal);
      if (iZoom == -1) {
        // No exact ratio: take the nearest of the two surrounding ratios
        iZoom = 0;

        // Example: ratios 100, 150, 200 and request 170 fall between 150 and 200. Since 20 is at
        // most 30, index 1 (150) is used, and a tie goes to the lower ratio. When no neighbouring
        // pair brackets the value, index 0 remains.
        for(int i = 1; i < zoomRatios.size(); ++i) {
          if (zoomRatios.get(i - 1) <= iZoomVal && iZoomVal <= zoomRatios.get(i)) {
            if (iZoomVal - zoomRatios.get(i - 1) <= zoomRatios.get(i) - iZoomVal) {
              iZoom = i - 1;
            } else {
              iZoom = i;
            }
            break;
          }
        }
      }
      params.setZoom(iZoom);
      try {
        // Any error from cancelling focus is swallowed so that setParameters still runs.
        this.camera.cancelAutoFocus();
      } catch (Exception ex) { }
      this.camera.setParameters(params);
    } catch (RuntimeException e) {
      SyledexLog.d(TAG, "Zoom can't be changed: " + e.getMessage());
    }
  }

  @Override
  public void startCameraPreview() {
    // A stop delayed by stopCameraPreview(false) is removed so it cannot halt the preview being
    // started.
    if (this.handler != null)
      this.handler.removeCallbacks(this.stopPreviewTask);

    if (this.camera != null) {

      try {
        Camera.Parameters parameters = this.camera.getParameters();

        // Each buffer holds width times height times bits per pixel over 8 bytes, e.g. 1280x720
        // NV21 at 12 bits gives 1,382,400. Frames are only delivered into queued buffers, and the
        // frame callback requeues each one.
        for(int i = 0; i < 6; ++i) {
          this.camera.addCallbackBuffer(new byte[parameters.getPreviewSize().width * parameters.getPreviewSize().height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8]);
        }

        this.camera.setPreviewCallbackWithBuffer(this.previewCallback);
        this.camera.startPreview();
        // flashOn holds the last state passed to setFlashState, so the torch is only
        // reapplied when it differs from initialFlash.
        if (this.initialFlash != this.flashOn) {
          this.setFlashState(this.initialFlash);
        }

        // setCameraZoom clamps this to the camera's range and ignores it when zoom is unavailable.
        if (this.initialZoom != this.zoomState) {
          this.setCameraZoom(this.initialZoom);
        }

        this.startCameraFocusing();
      } catch (RuntimeException e) {
        SyledexLog.e(TAG, "Preview is not started: " + e.getMessage());
      }

    }
  }

  @Override
  public void stopCameraPreview(boolean now) {
    if (this.camera != null) {
      try {
        // Detaching the frame callback first means no further frames reach the consumer while the
        // preview winds down.
        this.camera.setPreviewCallbackWithBuffer(null);
        this.cancelFocusTimer();
        // now skips the torch and zoom handling. Otherwise a lit torch is switched off and the
        // stop, with its zoom reset, waits 250 ms on this thread's looper. Without the torch, zoom
        // is reset and the preview stops immediately.
        if (now) {
          this.camera.stopPreview();
        } else if (this.flashOn) {
          this.setFlashState(false);
          this.handler = new Handler(Looper.myLooper());
          this.handler.postDelayed(this.stopPreviewTask, 250L);
        } else {
          if (this.zoomState != 1.0F) {
            this.setCameraZoom(1.0F);
          }

          this.camera.stopPreview();
        }
      } catch (RuntimeException e) {
        SyledexLog.e(TAG, "Preview is not stopped: " + e.getMessage());
      }

    }
  }

  @Override
  public void startCameraFocusing() {
    if (this.camera != null) {
      try {
        // focusPeriodMs 0 means continuous-picture focus may still be tried. Once that fails it
        // becomes 2500, so later calls go straight to the timer.
        if (this.focusPeriodMs == 0) {
          Camera.Parameters parameters = this.camera.getParameters();
          // The camera is already in continuous-picture mode, so no timer is needed.
          if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equalsIgnoreCase(parameters.getFocusMode())) {
            return;
          }

          try {
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
              parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
              this.camera.setParameters(parameters);
              // Continuous focus is now active, so the method returns without a timer.
              return;
            }

            SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
            this.focusPeriodMs = 2500;
          } catch (RuntimeException e) {
            this.focusPeriodMs = 2500;
            SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
          }
        }

        // Without continuous focus, trigger auto focus periodically
        if (this.focusTimer == null) {
          this.focusTimer = new Timer();
          // The timer first fires after 700 ms, then every max(focusPeriodMs, 1500) ms, i.e. 2500
          // ms once continuous focus has failed. It runs autoFocus on the timer thread and cancels
          // itself when the camera is gone.
          this.focusTimer.schedule(new TimerTask() {
            public void run() {
              if (LegacyCameraManager.this.camera != null) {
                try {
                  LegacyCameraManager.this.camera.autoFocus(null);
                } catch (Exception ex) {
                }
              } else {
                LegacyCameraManager.this.cancelFocusTimer();
              }

            }
          }, 700L, Math.max(this.focusPeriodMs, 1500));
        }
      } catch (RuntimeException e) {
        SyledexLog.d(TAG, "Focusing is not started: " + e.getMessage());
      }

    }
  }

  @Override
  public void setVideoStabilization(boolean active) {
    // Only read by applyDesiredParameters during openCamera, so it takes effect on the next open.
    this.videoStabilization = active;
  }

  @Override
  public void setFlashState(boolean open) {
    // flashSupported is the torch support found by checkFlashSupport. Without it, this call
    // changes nothing.
    if (this.camera != null && this.flashSupported) {
      // Updated before the parameters are sent, so it reflects the requested state that
      // startCameraPreview compares against initialFlash.
      this.flashOn = open;

      try {
        Camera.Parameters params = this.camera.getParameters();
        params.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        try {
          this.camera.cancelAutoFocus();
        } catch (Exception ex) { }
        this.camera.setParameters(params);
      } catch (RuntimeException e) {
        SyledexLog.d(TAG, "Flash state can't be changed: " + e.getMessage());
      }

    }
  }

  @Override
  public void setDynamicExposure(int level) {
    this.dynamicExposure = level;
  }

  @Override
  public void setAutoFocusCenter(boolean active) {
    this.autoFocusCenter = active;
  }

  @Override
  public void applyPreviewSize() throws SyledexException {
    // With no camera this does nothing. With a camera but no attached display it throws, and
    // camera errors are only logged.
    if (this.camera != null) {
      if ((this.surfaceView == null || this.surfaceView.getDisplay() == null)) {
        throw new SyledexException("Surface view is not attached yet");
      }

      try {
        Camera.Parameters params = this.camera.getParameters();
        // PreviewSizeSelector chooses the size from the display, the camera parameters and the
        // requested resolution; the base class then runs with previewSize already updated.
        this.previewSize = PreviewSizeSelector.select(
                this.surfaceView.getDisplay(),
                params,
                new PreviewSizeSelector.Request(this.resolution.getWidth(), this.resolution.getHeight())
        );

        super.applyPreviewSize();
        params.setPreviewSize(this.previewSize.getWidth(), this.previewSize.getHeight());
        this.camera.setParameters(params);
      } catch (RuntimeException e) {
        SyledexLog.d(TAG, "Requested camera resolution is not set: " + e.getMessage());
      }
    }
  }

  @Override
  public void setCamera(SyledexCameraPosition camera) {
    // Only stored; openCamera reads it to choose the camera on the next open and the open camera
    // is not switched.
    this.cameraPosition = camera;
  }

  @Override
  public void cancelFocusTimer() {
    // After the base class cancels the timer, any focus cycle in progress is cancelled too; errors
    // from the camera are ignored.
    super.cancelFocusTimer();

    try {
      if (this.camera != null)
        this.camera.cancelAutoFocus();
    } catch (Exception ex) { }
  }

  /**
   * Updates the display orientation of the preview to match screen rotation.
   * This affects the preview image but NOT the preview frame coordinates used by the SDK.
   */
  void updateDisplayOrientation() {
    if (camera != null) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      // cameraId holds the camera index as text, set by openCamera, so it parses back to the index
      // Camera expects.
      Camera.getCameraInfo(Integer.parseInt(this.cameraId), cameraInfo);

      Display display = this.surfaceView.getDisplay();
      int rotation;
      if (display != null) {
        rotation = display.getRotation();
      } else {
        // Fall back to the display of the parent view
        Display parentDisplay;
        if (this.surfaceView.getParent() != null) {
          parentDisplay = ((View) this.surfaceView.getParent()).getDisplay();
        } else {
          parentDisplay = null;
        }
        // With neither display available the orientation is left unchanged.
        if (parentDisplay == null)
          return;

        rotation = parentDisplay.getRotation();
      }

      // A rotation outside the four Surface constants keeps 0 degrees.
      int degrees = 0;

      switch (rotation) {
        case Surface.ROTATION_0:
          degrees = 0;
          break;
        case Surface.ROTATION_90:
          degrees = 90;
          break;
        case Surface.ROTATION_180:
          degrees = 180;
          break;
        case Surface.ROTATION_270:
          degrees = 270;
          break;
      }

      int result;
      // Example: back sensor 90 at rotation 90 gives (90-90+360)%360 = 0. Front sensor 270 at
      // rotation 0 gives 270, then (360-270)%360 = 90.
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        // The front preview is mirrored, so the turn is taken the other way round.
        result = (cameraInfo.orientation + degrees) % 360;
        result = (360 - result) % 360;
      } else {
        result = (cameraInfo.orientation - degrees + 360) % 360;
      }

      camera.setDisplayOrientation(result);
    }
  }


  @Override
  public void openCamera(BKDAutoFitSurfaceView surfaceView) {
    super.openCamera(surfaceView);

    try {
      int cameraCount;
      boolean isFront = this.cameraPosition == SyledexCameraPosition.FRONT;
      int cameraIndex = -1;
      Camera.CameraInfo cameraInfo;

      cameraCount = Camera.getNumberOfCameras();

      for(int index = 0; index < cameraCount; ++index) {
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        this.cameraFacing = cameraInfo.facing;
        // The first matching camera is taken.
        if (isFront && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || !isFront && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          cameraIndex = index;
          break;
        }
      }

      // No camera faces the requested way: the failure is reported and camera stays null.
      if (cameraIndex == -1) {
        String msg = "No suitable camera found";
        SyledexLog.e(TAG, msg);
        CameraCallback callback = this.cameraCallbackRef.get();
        if (callback != null) {
          callback.onCameraFailedToOpen(msg);
        }
      } else {
        // Camera.open throws a RuntimeException when the device can't be opened; the outer catch
        // reports that message as a failure.
        this.camera = Camera.open(cameraIndex);
        this.cameraId = String.valueOf(cameraIndex);
        if (this.camera != null) {
          SyledexLog.d(TAG, (isFront ? "Front" : "Back") + " Camera Selected: " + this.cameraId);
          // Capabilities are read first so later zoom and torch calls see them. Orientation and
          // preview size need the surface view's display, and the remaining parameters are then
          // sent in one call.
          this.readMaxZoom();
          this.checkFlashSupport();
          this.updateDisplayOrientation();
          this.applyPreviewSize();
          this.applyDesiredParameters();
          // View.post runs this on the UI thread after openCamera returns, so onCameraReady or the
          // failure callback always arrives asynchronously.
          surfaceView.post(new Runnable() {
            public void run() {
              try {
                LegacyCameraManager.this.previewCallback = new Camera.PreviewCallback() {
                  public void onPreviewFrame(byte[] data, Camera camera) {
                    if (data != null) {

                      try {
                        // Size and format are read from the current parameters on every frame
                        // rather than cached.
                        Camera.Parameters params = camera.getParameters();
                        SyledexPreviewFramesCallback previewFramesCallback = LegacyCameraManager.this.previewFramesCallbackRef.get();
                        if (previewFramesCallback != null) {
                          previewFramesCallback.previewFrameReceived(
                            data, params.getPreviewSize().width, params.getPreviewSize().height, params.getPreviewFormat(), null);
                        }
                      } catch (RuntimeException e) {
                        SyledexLog.d(TAG, "Preview frame is skipped: " + e.getMessage());
                      }

                      // Hand the buffer back for reuse
                      camera.addCallbackBuffer(data);
                    }
                  }
                };

                // If attaching the holder fails, the failure is reported and closeCamera leaves
                // camera null.
                LegacyCameraManager.this.camera.setPreviewDisplay(surfaceView.getHolder());
                CameraCallback callback = LegacyCameraManager.this.cameraCallbackRef.get();
                if (callback != null) {
                  callback.onCameraReady();
                }
              } catch (IOException | RuntimeException e) {
                SyledexLog.e(TAG, "PreviewDisplay is not set: " + e.getMessage());
                CameraCallback callback = LegacyCameraManager.this.cameraCallbackRef.get();
                if (callback != null) {
                  callback.onCameraFailedToOpen("PreviewDisplay is not set: " + e.getMessage());
                }
                LegacyCameraManager.this.closeCamera();
              }

            }
          });
        } else {
          String msg = "Camera not available";
          SyledexLog.d(TAG, msg);
          CameraCallback callback = this.cameraCallbackRef.get();
          if (callback != null) {
            callback.onCameraFailedToOpen(msg);
          }
        }
      }

    } catch (RuntimeException ex) {
      String msg = ex.getMessage();
      SyledexLog.e(TAG, msg);
      CameraCallback callback = this.cameraCallbackRef.get();
      if (callback != null) {
        callback.onCameraFailedToOpen(msg);
      }
    }
  }

  private void checkFlashSupport() {
    if (this.camera != null) {
      try {
        List<String> flashModes = this.camera.getParameters().getSupportedFlashModes();
        // A null list (no flash modes) or one without torch gives false; on an exception the
        // previous value is kept.
        this.flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
      } catch (RuntimeException ex) {
        SyledexLog.d(TAG, "FlashModes are not available: " + ex.getMessage());
      }
    }

  }

  private void readMaxZoom() {
    try {
      // When zoom is unsupported or reading fails, maxZoom keeps its earlier value, which
      // setCameraZoom then uses to decide whether zoom is available.
      if (this.camera != null && this.camera.getParameters().isZoomSupported()) {
        List<Integer> ratios = this.camera.getParameters().getZoomRatios();
        // Ratios are ascending, so the last one is the maximum; 400 gives maxZoom 4.0.
        int maxZoomRatio = ratios.get(ratios.size() - 1);
        // A maximum of 100 means no zoom, so maxZoom is left as it was.
        if (maxZoomRatio > 100)
          this.maxZoom = (float)maxZoomRatio / 100.0F;
      }
    } catch (RuntimeException ex) {
      SyledexLog.d(TAG, "Max zoom is not available: " + ex.getMessage());
    }
  }

  @Override
  public void getCameraParams() {
    // Re-reads zoom and torch support from the open camera; with no camera nothing changes.
    this.readMaxZoom();
    this.checkFlashSupport();
  }

  private void applyDesiredParameters() {
    try {
      // All changes are gathered on one Parameters object and sent together at the end. Each
      // feature has its own catch so one unsupported option doesn't drop the others.
      Camera.Parameters parameters = this.camera.getParameters();
      // videoStabilization is the flag stored by setVideoStabilization.
      if (this.videoStabilization) {
        try {
          if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
          }
        } catch (RuntimeException e) {
          SyledexLog.d(TAG, "VideoStabilization is not set: " + e.getMessage());
        }
      }
      try {
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      } catch (RuntimeException ex) {
        SyledexLog.d(TAG, "Initial focusMode is not set: " + ex.getMessage());
      }

      try {
        // Pick the range with the highest maximum FPS that does not exceed 30 fps
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        // Values are thousandths of fps. Example: ranges 15000-15000, 7000-30000, 30000-30000 and
        // 60000-60000. The 60000 range is skipped, and >= lets the later 30000 maximum win, so
        // 30000-30000 is set. With no maximum at or below 30000, maxIndex stays -1 and get throws,
        // so no range is set.
        int max = -1, maxIndex = -1;
        for (int i = 0; i < fpsRanges.size(); i++) {
          if (fpsRanges.get(i)[1] >= max) {
            if (fpsRanges.get(i)[1] <= 30000) {
              max = fpsRanges.get(i)[1];
              maxIndex = i;
            }
          }
        }
        parameters.setPreviewFpsRange(fpsRanges.get(maxIndex)[0], fpsRanges.get(maxIndex)[1]);
      } catch (RuntimeException ex) {
        SyledexLog.d(TAG, "PreviewFpsRange is not set: " + ex.getMessage());
      }

      // If this call fails, the camera keeps its earlier settings and only a log line records it.
      this.camera.setParameters(parameters);
    } catch (RuntimeException e) {
      SyledexLog.d(TAG, "DesiredCameraParameters are not set: " + e.getMessage());
    }
  }

}
