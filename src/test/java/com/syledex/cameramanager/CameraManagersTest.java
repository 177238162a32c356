/*
 * Tests the legacy camera manager and Camera2Controller under Robolectric against cameras each
 * test registers, either as legacy CameraInfo entries or as camera2 characteristics built by
 * characteristics(). Every test opens a camera onto the BKDAutoFitSurfaceView that setUp makes the
 * activity's content, then reads the manager's private fields by reflection to check what it set.
 * openCamera2Session waits for a capture session and keeps the controller in session, so tearDown
 * can close the camera and release its thread.
 */
package com.syledex.cameramanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import androidx.activity.ComponentActivity;

import com.syledex.enums.SyledexCameraPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/** The camera managers opening the front camera on a device with a back and a front one. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagersTest {
    private ComponentActivity activity;
    private BKDAutoFitSurfaceView surface;
    /**
     * Set only by openCamera2Session; JUnit makes a new test instance for each method, so it is
     * null in tests that never call it and tearDown skips them.
     */
    private Camera2Controller session;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        surface = new BKDAutoFitSurfaceView(activity);
        activity.setContentView(surface);
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.closeCamera();
            session.releaseCameraThread();
        }
    }

    @Test
    public void legacyFrontCameraPreviewIsTurnedForItsMirroredImage() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces back with a different orientation, so the result shows whether
        // setCamera(FRONT) made the manager read camera 1's info rather than the first one.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // This rotation of 90 is the second 90 in the sum checked below.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        LegacyCameraManager manager = new LegacyCameraManager("0", new WeakReference<>(null), new WeakReference<>(null));
        manager.setCamera(SyledexCameraPosition.FRONT);
        manager.openCamera(surface);

        // There is no getter for the opened camera, so the private field named camera is read by
        // reflection; renaming that field fails only at run time.
        Camera camera = ReflectionHelpers.getField(manager, "camera");
        // (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void camera2FlashAndZoomAreThoseOfTheOpenFrontCamera() {
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 8f, true));
        // The two cameras differ in both zoom (8 against 2) and flash, so each assertion tells
        // which camera's characteristics the controller read after switching to FRONT.
        shadowOf(cameraManager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 2f, false));

        Camera2Controller controller = new Camera2Controller(cameraManager, "0", new WeakReference<>(null), new WeakReference<>(null));
        controller.setCamera(SyledexCameraPosition.FRONT);
        controller.openCamera(surface);
        // Called after openCamera and before the getters below, the order this test relies on for
        // them to hold the open camera's values.
        controller.getCameraParams();

        assertEquals(2f, controller.getMaxCameraZoom(), 0f);
        assertFalse(controller.isFlashAvailable());
    }

    @Test
    public void camera2AppliesExposureCompensationWithinTheCameraRange() {
        Camera2Controller controller = openCamera2Session();
        // 1.7 lies inside the -2 to 2 range that characteristics() sets; the expected 1, not 2,
        // means the fraction is dropped rather than rounded to nearest.
        controller.setExposureCompensation(1.7f);
        assertEquals(Integer.valueOf(1), requestBuilder(controller).get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void camera2AutofocusTriggerIsSentOnceNotWithEveryLaterRequest() throws InterruptedException {
        Camera2Controller controller = openCamera2Session();
        // A device's preview template sets the focus mode; Robolectric's is empty.
        requestBuilder(controller).set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        controller.startCameraPreview();
        // The focus timer sends its first trigger at once; the device reports no active scan here.
        Integer trigger = null;
        // Up to 100 reads 20 ms apart, about 2 s; the loop stops once the trigger is back to idle,
        // and the assertion fails if it never gets there.
        for (int i = 0; i < 100 && !Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_IDLE).equals(trigger); i++) {
            Thread.sleep(20);
            trigger = requestBuilder(controller).get(CaptureRequest.CONTROL_AF_TRIGGER);
        }
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_IDLE), trigger);
    }

    /** A back camera opened through camera2 until its capture session is configured. */
    private Camera2Controller openCamera2Session() {
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 8f, true));
        Camera2Controller controller = new Camera2Controller(cameraManager, "0", new WeakReference<>(null), new WeakReference<>(null));
        controller.openCamera(surface);
        // Each pass runs the main looper's queued work, then sleeps 20 ms so other work can go on,
        // for at most 100 passes until the private captureSession field is set.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(controller, "captureSession") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertNotNull(requestBuilder(controller));
        // Stored so tearDown closes this camera after the test.
        return session = controller;
    }

    private static CaptureRequest.Builder requestBuilder(Camera2Controller controller) {
        return ReflectionHelpers.getField(controller, "requestBuilder");
    }

    /**
     * Only facing, maximum digital zoom and flash vary; every camera gets autofocus mode AUTO, an
     * exposure range of -2 to 2, a 4000 by 3000 active array and one 1280 by 720 size.
     */
    private static CameraCharacteristics characteristics(int facing, float maxZoom, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_AUTO});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // The same 1280 by 720 size is offered in both the PRIVATE and YUV_420_888 formats.
        StreamConfiguration[] streams = {
                new StreamConfiguration(ImageFormat.PRIVATE, 1280, 720, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, 1280, 720, false)};
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(streams, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return characteristics;
    }
}
