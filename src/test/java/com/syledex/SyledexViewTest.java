package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.pelroren.mobxscan.quasar.R;
import com.syledex.enums.SyledexState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The scanner view as the app's keyboard uses it: inflated from its layout, on Robolectric's legacy camera. */
@RunWith(RobolectricTestRunner.class)
public class SyledexViewTest {
    private SyledexView view;
    private final List<Syledex.Result[]> delivered = new ArrayList<>();
    private final List<Bitmap[]> thumbnails = new ArrayList<>();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        activity.setContentView(R.layout.syledex_view_layout);
        view = activity.findViewById(R.id.syledexView);
        view.config = new SyledexConfig(activity, "any key", result -> { });
        // What the system does once the preview surface exists.
        SurfaceView surface = findSurface(view);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), ImageFormat.NV21, 720, 1280);
        }
    }

    private static SurfaceView findSurface(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SurfaceView s = findSurface(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        view.startScanning((results, images, annotated) -> {
            delivered.add(results);
            thumbnails.add(images);
        });
        idle(400);
    }

    @Test
    public void startsPausesAndStopsScanningOnTheCamera() {
        start();
        assertEquals(SyledexState.DECODING_ACTIVE, view.getSyledexState());
        view.pauseScanning();
        assertEquals(SyledexState.PREVIEW_ACTIVE, view.getSyledexState());
        view.stopScanning();
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void togglesFlashAndZoom() {
        start();
        view.setZoomFactor(2f);
        System.out.println("zoom " + view.getCurrentZoomFactor());
        boolean[] flash = new boolean[1];
        view.isFlashAvailable(available -> flash[0] = available);
        idle(10);
        view.setFlashEnabled(true);
        System.out.println("flash " + flash[0]);
    }

    @Test
    public void cameraFrameGoesThroughTheRefusedDecoderToTheFramesCallbackWithoutResults() {
        start();
        List<byte[]> frames = new ArrayList<>();
        view.setPreviewFramesCallback((data, width, height, format, image) -> frames.add(data));
        Syledex.BKImage frame = TestImages.qrFrame("HELLO");
        view.previewFrameReceived(frame.pixels, frame.width, frame.height, ImageFormat.NV21, null);
        for (int i = 0; i < 50 && frames.isEmpty(); i++) {
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertEquals(1, frames.size());
        idle(500);
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void decodedResultReachesTheResultCallbackWithAThumbnail() {
        start();
        Syledex.BKImage frame = TestImages.qrFrame("HELLO");
        new BKImageDecodeListener(new SoftReference<>(view)).onDecoded(
                new Syledex.Result[]{TestImages.result("HELLO", frame)}, frame);
        idle(500);
        assertEquals(1, delivered.size());
        assertEquals("HELLO", delivered.get(0)[0].textualData);
        assertNotNull(thumbnails.get(0)[0]);
    }
}
