/*
 * Runs one camera through the Camera2 API. openCamera picks a camera id facing the requested way,
 * reads its characteristics and preview size, then posts openCameraDevice to the view's queue.
 * openCameraDevice opens the device on a background handler thread, and onOpened calls
 * createCaptureSession, which pairs the view's surface with a YUV ImageReader whose frames go to
 * the preview-frames callback while previewRunning is true. Once the session is configured, a
 * preview request is built and tuned, an exposure sweep starts, and the request is sent as a
 * repeating request. The zoom, flash, fps, focus and exposure setters all edit the one shared
 * requestBuilder and resend it, either as a repeating request during preview or as a single
 * capture otherwise. Failures at each stage call closeCamera and report through the camera
 * callback.
 */
package com.syledex.cameramanager;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields used here but not declared, such as cameraId, surfaceView, zoomState, flashOn, maxZoom,
 * previewSize and focusTimer, are inherited from BKDCameraManager and shared with it.
 */
class Camera2Controller extends BKDCameraManager {
    private final CameraManager cameraManager;
    private CameraDevice cameraDevice;
    /**
     * Volatile because the camera thread, the focus Timer thread and the sweep handler all read
     * it. It is null whenever no configured session exists, and every sender checks it before use.
     */
    private volatile CameraCaptureSession captureSession;
    /**
     * The single request that every setter edits. onConfigured creates it, and closeCamera and the
     * rebuild in applyPreviewSize set it to null. While it is null most setters return with no
     * effect; setRequestedFps is the exception, because fpsChanged makes the next
     * applyCaptureSettings apply the fps.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Second output of the session, holding at most 6 YUV images. It is recreated on every
     * createCaptureSession and closed by closeCamera and applyPreviewSize.
     */
    private ImageReader imageReader;
    private CameraCharacteristics cameraCharacteristics;
    private final int previewFormat = ImageFormat.YUV_420_888;
    /**
     * Set by readAfModes. startCameraFocusing uses this flag and afAutoSupported to choose between
     * continuous focus and periodic auto-focus triggers.
     */
    private boolean afContinuousSupported = false;
    private boolean afAutoSupported = false;
    /**
     * The device, session, reader and capture callbacks all run on this thread's handler.
     * ensureCameraThread creates it lazily, and releaseCameraThread quits it and clears both
     * fields.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * Volatile because it is read from several threads. It gates frame delivery, the choice
     * between a repeating request and a single capture, the focus timer task and each exposure
     * sweep step.
     */
    private volatile boolean previewRunning;
    /**
     * Keeps onCameraOpened to one call per openCamera: it is reset in openCamera and set by the
     * first frame that arrives.
     */
    private boolean openNotified = false;
    private boolean hasPending = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. That
     * thread therefore needs a Looper, and every sweep step runs on it.
     */
    private final Handler sweepHandler = new Handler();
    private int sweepCounter = 0;
    private boolean ready = true;
    /**
     * Set by setRequestedFps. Once true, every applyCaptureSettings run replaces its fixed frame
     * range with the range chosen by pickAeRange.
     */
    private boolean fpsChanged = false;
    /**
     * Set in openCamera when the facing stored before selection equals the facing of the camera
     * just selected.
     */
    private boolean lensMatched = false;
    /**
     * Base compensation pattern, which startExposureSweep scales by level / 2 and writes into
     * exposureSweepValues.
     */
    final int[] exposureSweepOffsets = {0, +2, 0, -2};
    final int[] exposureSweepValues = new int[4];

    private static final String TAG = "b";

    /**
     * Used both as the delay before the first sweep step and as the gap between steps.
     */
    private Long sweepIntervalMs = 1000L;

    /**
     * Holds a LENS_FACING value once openCamera has selected a camera; until then it keeps its
     * initial value. openCamera compares against it before overwriting it.
     */
    private int lensFacing = 5;

    /**
     * Cached by openCamera from the device's compensation range. Both stay 0 when the range is
     * missing, and setExposureCompensation then sends nothing.
     */
    private float minExposureComp = 0, maxExposureComp = 0;

    /**
     * Only stores references. The callbacks are weak references, so each use calls get() and skips
     * the call when it returns null. openCamera may replace the given cameraId with the first
     * camera that matches the requested facing.
     */
    Camera2Controller(CameraManager cameraManager, String cameraId, WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        super();
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        this.previewFramesCallbackRef = previewFramesCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    /**
     * Builds a new thread when there is none or the old one has ended; otherwise it keeps the
     * thread and creates only a missing handler. openCameraDevice calls it first because every
     * camera callback is posted to cameraHandler.
     */
    private void ensureCameraThread() {
        if (cameraThread == null || !cameraThread.isAlive()) {
            cameraThread = new HandlerThread("CameraThread");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            return;
        }
        if (cameraHandler == null) {
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    @Override
    public void closeCamera() {
        // Clearing the flag first makes the frame listener, focus task and sweep runnable stop on
        // their next check. Removing the sweep callbacks stops further steps, and
        // stopCameraPreview(true) stops the repeating request and the focus timer without
        // resetting flash or zoom.
        previewRunning = false;
        sweepHandler.removeCallbacksAndMessages(null);
        stopCameraPreview(true);
        // Clearing the builder before closing the session makes setters that run concurrently
        // return early. Each step below checks for null, so calling closeCamera twice is harmless.
        requestBuilder = null;
        if (captureSession != null) {
            try {
                // Discards in-flight and queued captures before the close. A failure is ignored
                // because the session is closed on the next step anyway.
                captureSession.abortCaptures();
            } catch (Exception ignore) {
            }

            try {
                captureSession.close();
            } catch (Exception e) {
                SyledexLog.e(TAG, "Exception while closing capture session: " + e.getMessage());
            }
        }

        captureSession = null;

        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Exception e) {
                SyledexLog.e(TAG, "Exception while closing camera device: " + e.getMessage());
            }
        }

        cameraDevice = null;
        // The reader is closed after the session and device that target its surface. Clearing
        // surfaceView means the next openCamera must supply a view again.
        if (imageReader != null) {
            imageReader.close();
        }

        imageReader = null;
        surfaceView = null;
    }

    @Override
    public void getCameraParams() {
        CameraCharacteristics characteristics;
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String id : cameraIdList) {
                characteristics = cameraManager.getCameraCharacteristics(id);
                if (!id.equals(cameraId))
                    continue;

                Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if (maxZoom != null) this.maxZoom = maxZoom;

                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable != null) flashSupported = flashAvailable;

                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCurrentCameraPosition() {
        // A CameraMetadata LENS_FACING value as stored by openCamera, not a SyledexCameraPosition.
        return lensFacing;
    }

    @Override
    public float getMaxCameraZoom() {
        return maxZoom;
    }

    @Override
    public boolean isFlashAvailable() {
        return flashSupported;
    }

    @Override
    public void openCamera(final BKDAutoFitSurfaceView surfaceView) {
        super.openCamera(surfaceView);
        // Reset so that the first frame after this open posts onCameraOpened again.
        openNotified = false;

        try {
            if (surfaceView != null) {
                // Any position other than FRONT maps to the back-facing lens.
                int requiredCameraFacing = cameraPosition == SyledexCameraPosition.FRONT ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    final int[] availableAFModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    // Treated as 0 when the camera reports no AF mode list.
                    final Integer availableAFModesLength = availableAFModes != null ? Integer.valueOf(availableAFModes.length) : 0;
                    final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // Only a lens facing the requested direction is considered
                    if (!((requiredCameraFacing == CameraMetadata.LENS_FACING_FRONT && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) ||
                            (requiredCameraFacing == CameraMetadata.LENS_FACING_BACK && lensFacing == CameraCharacteristics.LENS_FACING_BACK))
                    ) {
                        continue;
                    }

                    // A front camera with no listed AF modes is skipped, while a back camera is
                    // accepted without this check.
                    if (requiredCameraFacing == CameraMetadata.LENS_FACING_FRONT && availableAFModesLength <= 0) {
                        SyledexLog.d(TAG, "Selected front camera does not support autofocus.");
                        continue;
                    }

                    // Compares the facing stored before selection, so it must run before the
                    // assignment below overwrites lensFacing.
                    if (Integer.valueOf(this.lensFacing).equals(lensFacing)) {
                        lensMatched = true;
                    }

                    // The first qualifying camera wins. If none qualifies, cameraId keeps its
                    // earlier value and the characteristics below are read for that id.
                    this.cameraId = id;
                    SyledexLog.d(TAG, (requiredCameraFacing == CameraMetadata.LENS_FACING_FRONT ? "Front" : "Back") + " Camera Selected: " + this.cameraId);
                    this.lensFacing = lensFacing;
                    break;
                }
            }

            // Cached for the zoom, fps, stabilization and compensation code, which reads it
            // instead of querying the manager each time.
            this.cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            readFlashInfo();
            readAfModes();
            minExposureComp = getMinExposureCompensation();
            maxExposureComp = getMaxExposureCompensation();
            // Needs cameraCharacteristics from the line above and a view with a display. It throws
            // SyledexException when the view is not attached, and the catch below handles that.
            applyPreviewSize();
            // Open the camera device from the view's message queue
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    openCameraDevice();
                }
            });
        } catch (CameraAccessException | IllegalArgumentException | SyledexException e) {
            // All three failure types close whatever was set up and report the message through
            // onCameraFailedToOpen, on the calling thread.
            closeCamera();
            String errorMessage = e.getMessage();
            SyledexLog.e(TAG, errorMessage);

            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(errorMessage);
            }
        }
    }

    @Override
    public void releaseCameraThread() {
        // quitSafely lets messages already due run, then the join waits up to 1000 ms. Both fields
        // are cleared even if the thread is still alive after the wait, so the next
        // openCameraDevice starts a new thread.
        if (cameraThread != null) {
            cameraThread.quitSafely();
            try {
                cameraThread.join(1000);
            } catch (InterruptedException e) {
                SyledexLog.e(TAG, "Interrupted while waiting for camera thread to finish");
            }
        }

        cameraHandler = null;
        cameraThread = null;
        return;
    }

    @Override
    public void setAutoFocusCenter(boolean autoFocusCenter) {
        // On session configure this gates reapplying compensation and the metering region.
        this.autoFocusCenter = autoFocusCenter;
    }

    @Override
    public void setCamera(SyledexCameraPosition cameraPosition) {
        // Only stored; it takes effect at the next openCamera, which reads it to choose the lens
        // facing.
        this.cameraPosition = cameraPosition;
    }

    @Override
    public void setCameraZoom(float zoom) {
        // Needs a configured builder and session. The maxZoom test also rejects NaN, since !(NaN
        // >= 1) is true.
        if (requestBuilder == null || captureSession == null || !(maxZoom >= 1.0f))
            return;

        try {
            // Clamps the factor to [1, maxZoom], so a crop is never wider than the array.
            if (zoom > maxZoom) {
                zoom = maxZoom;
            } else if (zoom < 1.0f) {
                zoom = 1.0f;
            }
            zoomState = zoom;
            // The crop is computed in active-array coordinates. Example: a 4000x3000 array at zoom
            // 2.0 gives cropW 2000, cropH 1500, cropX 1000 and cropY 750, so the rect is (1000,
            // 750, 3000, 2250); zoom 1 gives the full array at (0, 0).
            final Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            final int cropW = (int) Math.floor(rect.width() / zoom);
            final int cropH = (int) Math.floor(rect.height() / zoom);

            int cropX = (rect.width() - cropW) / 2;
            int cropY = (rect.height() - cropH) / 2;

            if (cropX < 0) {
                cropX = 0;
            }
            if (cropY < 0) {
                cropY = 0;
            }

            Rect newRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
            if (requestBuilder != null) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
            }

            // During preview the crop goes into the repeating request so it persists. Otherwise
            // one capture applies it, and the builder keeps it for the next repeating request.
            if (previewRunning) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                return;
            }

            captureSession.capture(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Zoom can't be changed: " + e.getMessage());
        }
    }

    @Override
    public void setDynamicExposure(int dynamicExposure) {
        // Only stored; the next onConfigured passes it to startExposureSweep as the sweep level.
        this.dynamicExposure = dynamicExposure;
    }

    @Override
    public void setFlashState(boolean flashState) {
        // Needs a builder and a flash unit. Torch mode keeps the LED lit on every frame rather
        // than firing it once.
        if (requestBuilder == null || !flashSupported)
            return;

        try {
            this.flashOn = flashState;
            requestBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // Without a session the torch setting stays in the builder and goes out with the next
            // request built from it.
            if (captureSession == null) return;

            if (previewRunning) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                return;
            }

            captureSession.capture(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Flash state can't be changed: " + e.getMessage());
        }
    }

    @Override
    public void setRequestedFps(int requestedFps) {
        // Besides applying the fps now through applyFpsRange, fpsChanged makes every later
        // applyCaptureSettings re-pick the range from requestedFps.
        super.setRequestedFps(requestedFps);
        this.fpsChanged = true;
        applyFpsRange();
    }

    @Override
    public void setVideoStabilization(boolean videoStabilization) {
        // Only stored; applyCaptureSettings reads it at the next session configuration.
        this.videoStabilization = videoStabilization;
    }

    @Override
    public void startCameraFocusing() {
        // Needs a running preview. A focusPeriodMs of 0 means continuous focus is tried first; any
        // other value, or a failed attempt, leads to periodic AF triggers driven by a Timer.
        if (
                requestBuilder == null || captureSession == null || !previewRunning) return;

        if (focusPeriodMs == 0) {
            // Already in continuous mode, so nothing is resent.
            if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                return;
            try {
                if (afContinuousSupported) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    return;
                }
                SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                // From here on focusPeriodMs is 2500, so later calls skip the continuous attempt
                // and go straight to periodic triggers.
                focusPeriodMs = 2500;
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                focusPeriodMs = 2500;
                SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
            }
        }
        // Switches to AUTO mode only when the device lists it. Otherwise the mode check below
        // returns and no timer is started.
        if (afAutoSupported && requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO) {
            try {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.d(TAG, "FOCUS_MODE_AUTO is not set: " + e.getMessage());
            }
        }

        // A non-null focusTimer means the trigger loop is already running, so only one loop is
        // ever started.
        if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO || focusTimer != null) {
            return;
        }

        // Runs on the Timer's own thread, not on cameraHandler. It re-checks state on every tick
        // and cancels the timer once preview stops or the AF mode is no longer AUTO.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (
                        requestBuilder == null || captureSession == null || !previewRunning || requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO
                ) {
                    cancelFocusTimer();
                    return;
                }
                try {
                    // START goes out in a single capture, and the builder is set back to IDLE
                    // right after sending, so later repeating requests and builds do not
                    // re-trigger focus.
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    captureSession.capture(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            try {
                                // Runs on cameraHandler. Only an ACTIVE_SCAN result leads to a
                                // single IDLE capture; a result without an AF state throws
                                // NullPointerException on unboxing, which the catch logs.
                                if (
                                        requestBuilder == null || captureSession == null || result.get(CaptureResult.CONTROL_AF_STATE) != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                                ) return;

                                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                captureSession.capture(requestBuilder.build(), null, cameraHandler);
                            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException | NullPointerException e) {
                                SyledexLog.d(TAG, "CONTROL_AF_TRIGGER_IDLE is not set: " + e.getMessage());
                            }
                        }
                    }, cameraHandler);
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                    SyledexLog.d(TAG, "Focusing is not started: " + e.getMessage());
                }
            }
        };
        // The Timer thread takes the camera thread's name. cameraThread exists here because a
        // session, which the entry guard requires, is only created after openCameraDevice has run.
        focusTimer = new Timer(cameraThread.getName());
        // The period is at least 1500 ms: focusPeriodMs 2500 gives 2500 ms, while 0 or 1000 gives
        // 1500 ms. The first trigger fires immediately.
        focusTimer.schedule(timerTask, 0L, Math.max(focusPeriodMs, 1500));
    }

    @Override
    public void startCameraPreview() {
        getCameraParams();

        if (initialFlash != flashOn) {
            setFlashState(initialFlash);
        }

        if (initialZoom != zoomState) {
            setCameraZoom(initialZoom);
        }


        // Without a configured session nothing starts and previewRunning stays false.
        if (captureSession != null) {
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                // Set only after setRepeatingRequest succeeds, because startCameraFocusing and the
                // frame listener depend on it.
                previewRunning = true;
                startCameraFocusing();
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.e(TAG, "Preview is not started: " + e.getMessage());
            }
        }
    }

    @Override
    public void stopCameraPreview(boolean now) {
        if (captureSession != null) {
            try {
                // Cleared before stopRepeating so frames still in flight are closed unread and the
                // focus task stops itself.
                previewRunning = false;
                cancelFocusTimer();
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                SyledexLog.e(TAG, "Preview is not stopped: " + e.getMessage());
            }

            if (!now) {
                if (flashOn) {
                    setFlashState(false);
                }
                if (zoomState != 1.0f) {
                    setCameraZoom(1.0f);
                }
            }
        }
    }

    // Apply AE target fps range from currently requested fps
    private void applyFpsRange() {
        // Forces AE on, sets the range chosen by pickAeRange, and resets compensation to 0, which
        // overrides the current sweep step until the next step is applied.
        if (requestBuilder == null || cameraCharacteristics == null) return;
        Range<Integer> aeRange = pickAeRange(requestedFps);
        if (aeRange == null) return;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            if (captureSession != null) {
                if (previewRunning) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } else {
                    captureSession.capture(requestBuilder.build(), null, cameraHandler);
                }
            }
            SyledexLog.i(TAG, "Applied requestedFps=" + requestedFps + " as AE range=" + aeRange);
        } catch (Exception e) {
            SyledexLog.d(TAG, "Failed to apply FPS range: " + e.getMessage());
        }
    }

    /**
     * Called from onOpened and from the rebuild in applyPreviewSize. It needs cameraDevice and
     * previewSize to be set.
     */
    private void createCaptureSession() {
        try {
            // Sized to previewSize, so frame dimensions match the chosen preview size. maxImages 6
            // caps how many images can be held at once.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 6);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (reader != null) {
                        // Fires on the first frame even while preview is not running, because
                        // onConfigured already sends a repeating request. The callback is posted
                        // to the main looper.
                        if (!openNotified) {
                            openNotified = true;
                            CameraCallback cameraCallback = cameraCallbackRef != null ? cameraCallbackRef.get() : null;
                            if (cameraCallback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> cameraCallback.onCameraOpened());
                            }
                        }

                        Image image = null;
                        try {
                            // acquireLatestImage returns the newest image and drops older queued
                            // ones, so a slow consumer receives fresh frames instead of a growing
                            // backlog.
                            image = reader.acquireLatestImage();
                            if (image != null) {
                                // Frames outside a running preview are closed at once so the
                                // reader gets its buffers back.
                                if (!previewRunning) {
                                    image.close();
                                    return;
                                }

                                SyledexPreviewFramesCallback previewFramesCallback = previewFramesCallbackRef.get();
                                if (previewFramesCallback != null) {
                                    // The image passes to the callback, and this code never closes
                                    // an image it hands over. When no callback is alive, the image
                                    // is closed here.
                                    previewFramesCallback.previewFrameReceived(null, image.getWidth(), image.getHeight(), image.getFormat(), image);
                                } else {
                                    image.close();
                                }
                            }
                        } catch (IllegalStateException e) {
                            if (image != null)
                                image.close();
                            SyledexLog.d(TAG, "preview image is skipped: " + e.getMessage());
                        }
                    }
                }
            }, cameraHandler);
            // Each surface is added only if present, so the session may end up with one output.
            List<Surface> surfaces = new ArrayList<>();
            if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null) {
                surfaces.add(surfaceView.getHolder().getSurface());
            }

            if (imageReader != null && imageReader.getSurface() != null) {
                surfaces.add(imageReader.getSurface());
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    // Storing the failed session lets closeCamera close it along with the device.
                    Camera2Controller.this.captureSession = captureSession;
                    closeCamera();

                    String errorMessage = "CaptureSession configuration failed";
                    SyledexLog.e(TAG, errorMessage);
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen(errorMessage);
                    }
                }

                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    try {
                        if (cameraDevice != null) {
                            // A fresh preview-template builder on each configuration, with the
                            // same targets as the session, so settings from an earlier builder do
                            // not carry over. startCameraPreview replays the initial flash and
                            // zoom.
                            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            if (requestBuilder != null) {
                                if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null) {
                                    requestBuilder.addTarget(surfaceView.getHolder().getSurface());
                                }
                                if (imageReader != null && imageReader.getSurface() != null) {
                                    requestBuilder.addTarget(imageReader.getSurface());
                                }
                            }

                            // Published before applyCaptureSettings, so an fps override inside it
                            // can already send to this session.
                            Camera2Controller.this.captureSession = captureSession;
                            // Runs before the first repeating request so that the first frames
                            // already use these settings.
                            applyCaptureSettings();
                        }

                        if (autoFocusCenter) {

                            if (!Float.isNaN(exposureCompensation)) {
                                // exposureCompensation holds the last value passed to
                                // setExposureCompensation; NaN means none was given.
                                setExposureCompensation(exposureCompensation);
                            }
                        }
                        // Restarted on every configuration. The first step fires sweepIntervalMs
                        // later, and if preview is not running at that moment the runnable does
                        // not repost, so the sweep ends until the next configuration.
                        startExposureSweep(dynamicExposure);
                        CameraCallback cameraCallback = cameraCallbackRef != null ? cameraCallbackRef.get() : null;
                        if (cameraCallback != null) {
                            // Called on cameraHandler, before the repeating request below is sent.
                            cameraCallback.onCameraReady();
                        }

                        // Starts frames flowing to both outputs before startCameraPreview. Because
                        // previewRunning is still false, the listener closes them, apart from
                        // sending the open notification.
                        if (Camera2Controller.this.captureSession != null && requestBuilder != null) {
                            Camera2Controller.this.captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        }
                    } catch (IllegalArgumentException | CameraAccessException | IllegalStateException e) {
                        closeCamera();

                        String errorMessage = "CaptureSession is not created: " + e.getMessage();
                        SyledexLog.e(TAG, errorMessage);
                        CameraCallback cameraCallback = cameraCallbackRef != null ? cameraCallbackRef.get() : null;
                        if (cameraCallback != null) {
                            cameraCallback.onCameraFailedToOpen(errorMessage);
                        }
                    }

                    // Runs after the try even if the catch closed the camera; applyMeteringRegion
                    // then returns because cameraDevice is null.
                    if (autoFocusCenter) applyMeteringRegion();


                }
            }, cameraHandler);
        } catch (IllegalArgumentException | CameraAccessException | IllegalStateException e) {
            closeCamera();

            String errorMessage = "CaptureSession is not created: " + e.getMessage();
            SyledexLog.e(TAG, errorMessage);

            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(errorMessage);
            }
        }
    }

    private void openCameraDevice() {
        // Runs on the view's queue from the post in openCamera. The thread must exist first,
        // because all state callbacks are delivered to cameraHandler.
        ensureCameraThread();
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onDisconnected(CameraDevice device) {
                    // The device is stored before closeCamera so that closeCamera closes it.
                    Camera2Controller.this.cameraDevice = device;
                    closeCamera();

                    String errorMessage = "Camera has been disconnected";
                    SyledexLog.e(TAG, errorMessage);
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen(errorMessage);
                    }
                }

                @Override
                public void onError(CameraDevice device, int errorCode) {
                    Camera2Controller.this.cameraDevice = device;
                    closeCamera();

                    String cameraError;
                    // Maps the StateCallback error code to a short text for the failure report;
                    // unlisted codes become "Unknown".
                    switch (errorCode) {
                        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                            cameraError = "Fatal (device)";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                            cameraError = "Device policy";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                            cameraError = "Camera in use";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                            cameraError = "Fatal (service)";
                            break;
                        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                            cameraError = "Maximum cameras in use";
                            break;
                        default:
                            cameraError = "Unknown";
                            break;
                    }

                    String errorMessage = "Camera error: " + cameraError;
                    SyledexLog.e(TAG, errorMessage);
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen(errorMessage);
                    }
                }

                @Override
                public void onOpened(CameraDevice camera) {
                    // Stored first because createCaptureSession calls
                    // cameraDevice.createCaptureSession.
                    Camera2Controller.this.cameraDevice = camera;
                    createCaptureSession();
                }
            }, cameraHandler);
        } catch (SecurityException | CameraAccessException | IllegalArgumentException e) {
            closeCamera();

            String errorMessage = e.getMessage();
            SyledexLog.e(TAG, errorMessage);
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(errorMessage);
            }
        }
    }

    private void readAfModes() {
        // Flags are only ever set true here. CONTROL_AF_MODE values on CameraCharacteristics and
        // on CaptureRequest are the same CameraMetadata constants, so they compare directly.
        try {
            if (cameraCharacteristics != null) {
                int[] availableAFModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (availableAFModes != null) {
                    for (int i : availableAFModes) {
                        if (i == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            this.afContinuousSupported = true;
                        } else {
                            if (i == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
                                this.afAutoSupported = true;
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "AFModes are not available: " + e.getMessage());
        }
    }

    private void applyCaptureSettings() {
        // Edits only the builder; the caller sends it. Order: distortion correction, stabilization
        // if requested, a fixed fps or the requested-fps override, CONTROL_MODE_AUTO, then
        // AE_MODE_ON if it is listed.
        if (requestBuilder != null && cameraCharacteristics != null) {
            try {
                int[] distortionCorrectionModes = cameraCharacteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
                if (distortionCorrectionModes != null) {
                    // Prefer high-quality distortion correction, fall back to fast
                    boolean highQualitySupported = false;
                    for (int mode : distortionCorrectionModes) {
                        if (mode == CameraCharacteristics.DISTORTION_CORRECTION_MODE_HIGH_QUALITY) {
                            if (requestBuilder != null) {
                                requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, Integer.valueOf(mode));
                            }
                            highQualitySupported = true;
                            break;
                        }
                    }
                    if (!highQualitySupported) {
                        for (int mode : distortionCorrectionModes) {
                            if (mode == CameraCharacteristics.DISTORTION_CORRECTION_MODE_FAST) {
                                if (requestBuilder != null) {
                                    requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, Integer.valueOf(mode));
                                }
                                break;
                            }
                        }
                    }
                }
                SyledexLog.d(TAG, "DistortionCorrection is not set");
            } catch (IllegalArgumentException e) {
                SyledexLog.d(TAG, "DistortionCorrection is not set: " + e.getMessage());
            }

            // Optical stabilization is preferred and turns video stabilization off. Otherwise
            // video stabilization is turned on and optical stabilization off, so the two are never
            // both on.
            if (videoStabilization) {
                try {
                    boolean cameraStabilizationSet = false;
                    int[] availableOpticalStabilization = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                    if (availableOpticalStabilization != null) {
                        for (int mode : availableOpticalStabilization) {
                            if (mode == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                                if (requestBuilder != null) {
                                    requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                                    requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                                }
                                cameraStabilizationSet = true;
                                break;
                            }
                        }
                    }
                    if (!cameraStabilizationSet) {
                        int[] availableVideoStabilization = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                        if (availableVideoStabilization != null) {
                            for (int mode : availableVideoStabilization) {
                                if (mode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                                    if (requestBuilder != null) {
                                        requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, Integer.valueOf(mode));
                                        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                                    }
                                    cameraStabilizationSet = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!cameraStabilizationSet) {
                        SyledexLog.d(TAG, "Video stabilization is not set");
                    }
                } catch (IllegalArgumentException e) {
                    SyledexLog.d(TAG, "Video stabilization is not set" + e.getMessage());
                }
            }

            try {
                // Minimum frame duration in nanoseconds for previewSize on a SurfaceHolder output,
                // converted to seconds. Examples: 33,333,333 ns gives 30 fps, 50,000,000 ns gives
                // 20, and 16,666,666 ns gives 60, which is capped to 30; a zero duration gives 30.
                double minFrameDuration = ((double) cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputMinFrameDuration(SurfaceHolder.class, previewSize)) / 1.0E9d;
                Log.d("fpsCamera2Impl", requestedFps + "");
                int fps = Math.min(minFrameDuration > 0.0d ? (int) (1.0d / minFrameDuration) : 30, 30);

                if (requestBuilder != null) {
                    // Lower and upper bounds are equal, which asks AE for a fixed frame rate.
                    requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range(Integer.valueOf(fps), Integer.valueOf(fps)));
                }

                // Replaces the fixed range with pickAeRange's choice and resets compensation.
                // Because the session is already published, applyFpsRange also sends a single
                // capture here.
                if (fpsChanged) {
                    applyFpsRange();
                }

                SyledexLog.i(TAG, "FPS range: " + fps);
            } catch (IllegalArgumentException | NullPointerException e) {
                SyledexLog.d(TAG, "FpsRange is not set: " + e.getMessage());
            }

            if (requestBuilder != null) {
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }

            try {
                int[] availableAEModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (availableAEModes != null) {
                    for (int i = 0; i < availableAEModes.length; i++) {
                        if (availableAEModes[i] == CameraCharacteristics.CONTROL_AE_MODE_ON) {
                            if (requestBuilder != null) {
                                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(availableAEModes[i]));
                            }
                            // Returning here skips only the log below, because AE mode is the last
                            // setting.
                            return;
                        }
                    }
                }
                SyledexLog.d(TAG, "AE mode is not set");
            } catch (IllegalArgumentException e) {
                SyledexLog.d(TAG, "AE mode is not set: " + e.getMessage());
            }
        }
    }

    /**
     * Flash availability is stored in flashSupported, which gates setFlashState.
     */
    private void readFlashInfo() {
        try {
            if (this.cameraCharacteristics != null) {
                this.flashSupported = this.cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "FlashInfo is not available: " + e.getMessage());
        }
    }


    /**
     * The requested value is stored before any checks, so onConfigured can replay it later when
     * autoFocusCenter is set. The cast truncates toward zero, so 1.7 becomes 1 and -1.7 becomes
     * -1.
     */
    public void setExposureCompensation(float value) {
        this.exposureCompensation = value;
        try {


            // Needs an open device and nonzero cached bounds, so a range with a zero bound sends
            // nothing.
            if (cameraDevice == null || minExposureComp == 0 || maxExposureComp == 0)
                return;
            if (value > maxExposureComp)
                value = maxExposureComp;
            if (value < minExposureComp)
                value = minExposureComp;
            if (requestBuilder == null || captureSession == null)
                return;

            try {
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) value);
                // Sent as a repeating request whether or not preview is running.
                captureSession.setRepeatingRequest(
                        requestBuilder.build(),
                        null,
                        cameraHandler
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("exposure compensation", e.getLocalizedMessage());
        }

    }

    public int getMaxExposureCompensation() {
        // Queries the manager for cameraId on each call instead of using the cached
        // characteristics. It returns 0 when the range is missing or the access fails.
        try {
            Range<Integer> exposureRange = cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            if (exposureRange != null) {
                return exposureRange.getUpper();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getMinExposureCompensation() {
        // Same query as getMaxExposureCompensation, returning the lower bound, or 0 when the range
        // is missing or the access fails.
        try {
            Range<Integer> exposureRange = cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            if (exposureRange != null) {
                return exposureRange.getLower();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Centres a small AE metering square and sends it with the repeating request; returns early if
     * the device is closed or no AE region is supported. Worked example with an active array 4000
     * wide and 3000 high: sensorW 4000 and sensorH 3000, halves 2000 and 1500, pad 75, giving a
     * 150 by 150 square at (1925, 1425) with weight 999. The square stays at the array's centre
     * whatever the sensor orientation, since metering regions are in active array coordinates.
     */
    public void applyMeteringRegion() {
        if (cameraDevice == null)
            return;

        CameraCharacteristics characteristics;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        // A maximum below 1 means the device takes no AE regions.
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) < 1)
            return;

        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int sensorW = sensorRect.width();
        int sensorH = sensorRect.height();

        final float ROI_WIDTH_PERCENT = 0.50f;
        final float ROI_HEIGHT_PERCENT = 0.50f;

        int halfW = (int) (sensorW * ROI_WIDTH_PERCENT);
        int halfH = (int) (sensorH * ROI_HEIGHT_PERCENT);

        // Small square around that point, sized at 5% of the shorter half-extent on each side
        final float PADDING_PERCENT = 0.05f;
        int pad = (int) (Math.min(halfW, halfH) * PADDING_PERCENT);

        int left = Math.max(halfW - pad, 0);
        int top = Math.max(halfH - pad, 0);
        int width = pad * 2;
        int height = pad * 2;

        MeteringRectangle meteringRect = new MeteringRectangle(
                left,
                top,
                width,
                height,
                MeteringRectangle.METERING_WEIGHT_MAX - 1  // weight = 999 (max weight is 1000)
        );

        // The rectangle is built first but only sent when a builder and session exist; otherwise
        // nothing is stored.
        if (requestBuilder == null || captureSession == null) return;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringRect});
            captureSession.setRepeatingRequest(
                    requestBuilder.build(),
                    null,
                    cameraHandler
            );
        } catch (Exception e) {
            Log.e("exposure compensation", e.getLocalizedMessage());
        }
    }

    @Override
    public void applyPreviewSize() throws SyledexException {
        if (this.surfaceView != null && this.surfaceView.getDisplay() != null) {
            previewSize = PreviewSizeSelector.choosePreviewSize(this.surfaceView.getDisplay(), this.cameraCharacteristics, SurfaceHolder.class, ImageFormat.YUV_420_888, new PreviewSizeSelector.TargetSize(resolution.getWidth(), resolution.getHeight()));

            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.surfaceView.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
                super.applyPreviewSize();
            } else {
                // Width and height are copied into locals so the posted lambda can capture them.
                int width = previewSize.getWidth();
                int height = previewSize.getHeight();

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (this.surfaceView != null && this.surfaceView.getHolder() != null) {
                        this.surfaceView.getHolder().setFixedSize(width, height);
                    }
                    try {
                        super.applyPreviewSize();
                    } catch (SyledexException e) {
                        SyledexLog.e(TAG, "setPreviewSize failed: " + e.getMessage());
                    }
                });
            }

            // The reader is closed and the builder cleared before the session, and onConfigured
            // later makes a new builder, so zoom and flash settings in the old builder are lost.
            if (captureSession != null) {
                if (imageReader != null)
                    imageReader.close();
                imageReader = null;
                requestBuilder = null;

                captureSession.close();
                captureSession = null;

                createCaptureSession();
            }

            return;
        }

        // Reached when the view or its display is missing; openCamera catches this and reports a
        // failed open.
        throw new SyledexException("Surface view is not attached yet");
    }


    /**
     * Three steps: an exact [n, n] range; otherwise the narrowest range containing n; otherwise
     * the range whose upper bound is nearest n. Example with [15,30], [30,30], [7,30], [24,24]: 24
     * gives [24,24]; 20 gives [15,30] (span 15 against 23); 60 gives [15,30], the first with diff
     * 30.
     */
    private Range<Integer> pickAeRange(int desiredFps) {
        Log.d("Camera2Impl", "pickExactOrNearestAeRange: Requested FPS = " + desiredFps);

        Range<Integer>[] ranges =
                cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Returns null when the device lists no ranges, and applyFpsRange then changes nothing.
        if (ranges == null || ranges.length == 0) {
            Log.w("Camera2Impl", "pickExactOrNearestAeRange: No FPS ranges available");
            return null;
        }

        // Log available ranges for debugging
        StringBuilder sb = new StringBuilder("Available FPS ranges: ");
        for (Range<Integer> range : ranges) {
            sb.append("[").append(range.getLower()).append("-").append(range.getUpper()).append("] ");
        }
        Log.d("Camera2Impl", sb.toString());

        // --- Step 1: Exact match [X - X] ---
        Log.d("Camera2Impl", "Step 1: Looking for exact match [" + desiredFps + "-" + desiredFps + "]");
        for (Range<Integer> range : ranges) {
            if (range.getLower() == desiredFps && range.getUpper() == desiredFps) {
                Log.i("Camera2Impl", "\u2713 Found EXACT match for 15 FPS: " + range);
                return range;
            }
        }
        Log.d("Camera2Impl", "\u2717 No exact match for 15 FPS found");

        // --- Step 2: Range that CONTAINS desired FPS, pick the smallest interval among them ---
        Log.d("Camera2Impl", "Step 2: Looking for ranges containing 15 FPS");
        Range<Integer> bestContain = null;
        int minSpan = Integer.MAX_VALUE;
        for (Range<Integer> range : ranges) {
            if (desiredFps >= range.getLower() && desiredFps <= range.getUpper()) {
                int span = range.getUpper() - range.getLower();
                Log.d("Camera2Impl", "  Candidate: " + range + " (span=" + span + ")");
                // The strict comparison keeps the earliest range when spans are equal.
                if (span < minSpan) {
                    Log.d("Camera2Impl", "    \u2192 New best candidate (narrower span)");
                    minSpan = span;
                    bestContain = range;
                }
            }
        }
        if (bestContain != null) {
            Log.i("Camera2Impl", "\u2713 Found WITHIN range for 15 FPS: " + bestContain + " (span=" + minSpan + ")");
            return bestContain;
        }
        Log.d("Camera2Impl", "\u2717 No containing range found for 15 FPS");

        // --- Step 3: Fallback — find range whose UPPER is closest to desiredFps ---
        Log.d("Camera2Impl", "Step 3: Finding NEAREST range to 15 FPS by upper bound distance");
        // Seeded with the first range, and the strict comparison below keeps the earliest range on
        // ties.
        Range<Integer> nearest = ranges[0];
        int nearestDiff = Math.abs(desiredFps - nearest.getUpper());
        Log.d("Camera2Impl", "  Initial: " + nearest + " (diff=" + nearestDiff + ")");

        for (Range<Integer> range : ranges) {
            int diff = Math.abs(desiredFps - range.getUpper());
            Log.d("Camera2Impl", "  Checking: " + range + " (diff=" + diff + ")");
            if (diff < nearestDiff) {
                Log.d("Camera2Impl", "    \u2192 New nearest (closer to 15 FPS)");
                nearestDiff = diff;
                nearest = range;
            }
        }
        Log.i("Camera2Impl", "\u2713 Selected NEAREST range to 15 FPS: " + nearest + " (diff=" + nearestDiff + ")");
        return nearest;
    }


    /**
     * Builds four compensation steps from exposureSweepOffsets scaled by level / 2 and clamped
     * to the device range, then cycles them every sweepIntervalMs on sweepHandler. Example:
     * level 3 gives scale 1.5 and steps 0, 3, 0, -3; with a range of [-2, 2] they become 0, 2,
     * 0, -2. A level of 0, or a range of 0 to 0, makes every step 0.
     */
    private void startExposureSweep(int level) {
        final float scale = level / 2f;
        int maxComp = getMaxExposureCompensation();
        int minComp = getMinExposureCompensation();
        for (int i = 0; i < exposureSweepOffsets.length; i++) {
            // The cast truncates toward zero. Example: level 1 gives scale 0.5 and steps 0, 1, 0,
            // -1; level -2 gives scale -1 and steps 0, -2, 0, 2.
            int offset = (int) (exposureSweepOffsets[i] * scale);
            exposureSweepValues[i] = Math.max(minComp, Math.min(maxComp, offset));
        }
        // A one-element array lets the anonymous runnable advance the index between runs.
        final int[] sweepIndex = {0};

        final Runnable sweepRunnable = new Runnable() {
            @Override
            public void run() {
                if (previewRunning && captureSession != null) {
                    applyExposureCompensation(exposureSweepValues[sweepIndex[0]]);
                    // The index wraps modulo 4, so the steps repeat in order 0, 1, 2, 3, 0 and so
                    // on.
                    sweepIndex[0] = (sweepIndex[0] + 1) % exposureSweepValues.length;
                    if (previewRunning && captureSession != null) {
                        sweepHandler.postDelayed(this, sweepIntervalMs);
                    }
                }
            }
        };

        // Clears any earlier sweep, and every other message on this handler, so a restart never
        // runs two loops.
        sweepHandler.removeCallbacksAndMessages(null);
        sweepHandler.postDelayed(sweepRunnable, sweepIntervalMs);
    }

    public void applyExposureCompensation(float offset) {
        // Rejects a value outside the device range instead of clamping it, and sends an accepted
        // value as a repeating request. Sweep values are already clamped, so they always pass this
        // check.
        try {
            if (requestBuilder == null || captureSession == null)
                return;

            CameraCharacteristics characteristics = cameraCharacteristics;
            int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            // Checks only that some AE mode is listed, not which one.
            if (availableModes == null || availableModes.length == 0) {
                Log.e(TAG, "Exposure compensation not supported.");
                return;
            }

            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (range == null) {
                Log.e(TAG, "Exposure compensation range not available.");
                return;
            }

            int min = range.getLower(), max = range.getUpper();
            // The float is compared before truncation: with max 2, 2.5 is rejected while 1.9
            // passes and is sent as 1.
            if (offset < min || offset > max) {
                Log.e(TAG, "Exposure compensation value out of range.");
                return;
            }

            if (requestBuilder != null)
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) offset);
            if (captureSession != null)
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            SyledexLog.d(TAG, "Exposure bias compensation failed: " + e.getMessage());
        }
    }
}
