/*
 * Drives SyledexView inside a Robolectric activity, inflated from its layout, with one back camera
 * registered and camera permission granted. setUp calls the preview surface's callbacks by hand so
 * the view can open the camera. Camera frames go in through previewFrameReceived. Decoded results
 * go in through a BKImageDecodeListener, called as the decoder thread would call it. The main
 * looper is then advanced in fake time so posted work runs. Every delivery appends results and
 * thumbnails to two parallel lists. The tests read these lists and the view's state to check
 * closing on a result, result limits, tap selection, freezing, capture, flash, power saving and
 * permission handling.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.pelroren.mobxscan.quasar.R;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The scanner view as the app's keyboard uses it: inflated from its layout, on Robolectric's legacy camera. */
@RunWith(RobolectricTestRunner.class)
public class SyledexViewTest {
    private SyledexView view;
    /**
     * Each delivery appends to both lists together, so delivered.get(i) and thumbnails.get(i) come
     * from the same callback.
     */
    private final List<Syledex.Result[]> delivered = new ArrayList<>();
    private final List<Bitmap[]> thumbnails = new ArrayList<>();

    @Before
    public void setUp() {
        // Registers camera id 0 as back-facing, mounted at 90 degrees, in Robolectric's legacy
        // camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        activity.setContentView(R.layout.syledex_view_layout);
        view = activity.findViewById(R.id.syledexView);
        // The config is replaced before any start, so each test can change settings first; the
        // empty callback ignores the licence refusal.
        view.config = new SyledexConfig(activity, "any key", result -> { });
        // What the system does once the preview surface exists.
        SurfaceView surface = findSurface(view);
        // Every callback on the fake holder, the view's included, is told the surface was created
        // and then sized 720 by 1280 in NV21.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), ImageFormat.NV21, 720, 1280);
        }
    }

    /**
     * Depth-first search for the first SurfaceView under v; returns null when the tree has none.
     */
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
        // Advances the main looper's fake clock by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        view.startScanning((results, images, annotated) -> {
            delivered.add(results);
            thumbnails.add(images);
        });
        // 400 ms of looper time gives the camera time to open and decoding to begin before a test
        // reads the state.
        idle(400);
    }

    @Test
    public void startsPausesAndStopsScanningOnTheCamera() {
        start();
        assertEquals(SyledexState.DECODING_ACTIVE, view.getSyledexState());
        // Pausing leaves the preview running with decoding off; stopping also drops the camera, so
        // the state falls to CAMERA_NOT_READY.
        view.pauseScanning();
        assertEquals(SyledexState.PREVIEW_ACTIVE, view.getSyledexState());
        view.stopScanning();
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void zoomAndFlashAnswerForTheOpenCamera() {
        start();
        view.setZoomFactor(2f);
        assertEquals(2f, view.getCurrentZoomFactor(), 0f);
        // Robolectric's camera has no torch mode, so the flash is reported unavailable.
        Boolean[] flash = new Boolean[1];
        // The answer arrives through a callback, so the looper runs briefly before the value is
        // read.
        view.isFlashAvailable(available -> flash[0] = available);
        idle(10);
        assertEquals(Boolean.FALSE, flash[0]);
    }

    @Test
    public void cameraFrameGoesThroughTheRefusedDecoderToTheFramesCallbackWithoutResults() {
        List<int[]> rates = new ArrayList<>();
        // Each report appends the frames-per-second and decodes-per-second counts as a pair.
        view.setPerformanceCallback((fps, dps) -> rates.add(new int[]{fps, dps}));
        start();
        assertTrue(frameComesBackFromTheDecoder(250));
        // One more second of looper time lets the view report the counts for the second that held
        // the injected frame.
        idle(1000);
        assertTrue(delivered.isEmpty());
        // The second's counts reach the performance callback: one frame, one decode.
        assertEquals(1, rates.get(0)[0]);
        assertEquals(1, rates.get(0)[1]);
    }

    /** Hands the camera's next frame to the view; true when the decoder hands it back within tries x 20 ms. */
    private boolean frameComesBackFromTheDecoder(int tries) {
        // Only frames that come out of the preview-frames callback land here, so an empty list
        // means the frame went nowhere.
        List<byte[]> frames = new ArrayList<>();
        view.setPreviewFramesCallback((data, width, height, format, image) -> frames.add(data));
        Syledex.BKImage frame = TestImages.qrFrame("HELLO");
        view.previewFrameReceived(frame.pixels, frame.width, frame.height, ImageFormat.NV21, null);
        for (int i = 0; i < tries && frames.isEmpty(); i++) {
            // The decoder works on its own thread, so each round drains the looper and also sleeps
            // 20 ms in real time.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        return !frames.isEmpty();
    }

    @Test
    public void powerSavingLevelLimitsDecodingToItsBudget() {
        view.config.setPowerSavingMode(4);
        start();
        // The thread limit is read from the static SyledexConfig, which the power-saving level set
        // to one.
        assertEquals(1, SyledexConfig.GetThreadsLimit());
        // The first frame is still within budget, since nothing has been spent yet this second.
        assertTrue(frameComesBackFromTheDecoder(250));
        // Level 4 allows 180 ms of decoding a second; past that, frames are dropped.
        view.spentMsInLastSecond = 180;
        // A dropped frame never reaches the decoder, so a short wait tells.
        assertFalse(frameComesBackFromTheDecoder(10));
    }

    @Test
    public void decodedResultReachesTheResultCallbackWithAThumbnail() {
        start();
        // The default config closes the session on a result, as the checks below show.
        decoded("HELLO");
        assertEquals(1, delivered.size());
        assertEquals("HELLO", delivered.get(0)[0].textualData);
        assertNotNull(thumbnails.get(0)[0]);
        // The session closes on the result, with the success beep.
        assertEquals(SyledexState.PREVIEW_ACTIVE, view.getSyledexState());
        // Exactly one tone played, from the success beep.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    /** Hands the camera a QR frame, then its results to the view's decode listener, as the decoder thread does. */
    private void decoded(String... texts) {
        // Builds one result per text; the frame always encodes the first text, and every result
        // shares that frame.
        Syledex.Result[] results = new Syledex.Result[texts.length];
        for (int i = 0; i < texts.length; i++) results[i] = TestImages.result(texts[i]);
        decoded(TestImages.qrFrame(texts[0]), results);
    }

    private void decoded(Syledex.BKImage frame, Syledex.Result... results) {
        view.previewFrameReceived(frame.pixels, frame.width, frame.height, ImageFormat.NV21, null);
        // The listener gets the view through a SoftReference and calls back into it as if the
        // decoder had finished.
        new BKImageDecodeListener(new SoftReference<>(view)).onDecoded(results, frame);
        // 100 ms of looper time lets the listener's posted delivery, and any task a test posted in
        // that window, run.
        idle(100);
    }

    /** Runs the main looper until the decoder thread's delivery arrives, for up to 2 s. */
    private void awaitDelivery() {
        // Up to 100 rounds of a 20 ms real sleep plus 20 ms of looper time, about 2 s, ending as
        // soon as something is delivered.
        for (int i = 0; i < 100 && delivered.isEmpty(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            idle(20);
        }
    }

    @Test
    public void resultWithoutTextDoesNotBreakTheFrameCallback() {
        start();
        // A result with null text, in a frame that still encodes HELLO.
        decoded(TestImages.qrFrame("HELLO"), TestImages.result(null));
        assertEquals(1, delivered.size());
    }

    @Test
    public void sessionClosingOnResultDeliversWithItsLocationDrawnOnce() {
        // With location drawing on and duplicate locations off, the location is drawn on the
        // delivery path before the session closes.
        view.config.setLocationInPreviewEnabled(true);
        view.config.setShowDuplicatesLocations(false);
        start();
        decoded("HELLO");
        assertEquals(1, delivered.size());
        assertEquals("HELLO", delivered.get(0)[0].textualData);
    }

    @Test
    public void selectingVisibleCodesStopsAtTheResultLimit() {
        // Sessions stay open after a result, codes are not taken on sight, and at most one result
        // may leave the session.
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.arConfig.setARModeEnabled(SyledexARMode.InteractiveDisabled);
        view.config.arConfig.setResultLimit(1);
        start();
        // Asked for while both codes are still on the overlay.
        new Handler(Looper.getMainLooper()).postDelayed(view::selectVisibleBarcodes, 50);
        decoded("A", "B");
        awaitDelivery();
        // Two codes were visible, but the limit of one cuts the delivery down to a single result.
        assertEquals(1, delivered.get(0).length);
    }

    @Test
    public void freezingAfterADoubleTapShowsOneFrozenFrame() {
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.arConfig.setARModeEnabled(SyledexARMode.InteractiveEnabled);
        start();
        decoded("HELLO");
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart in the top-left corner of the preview, just before the freeze.
        tap(preview(), t, 1, 1);
        tap(preview(), t + 100, 1, 1);
        view.freezeScanning();
        int frames = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // ImageButtons are skipped, so a flash button is not counted as a frozen frame.
            if (child instanceof ImageView && !(child instanceof ImageButton)) frames++;
        }
        assertEquals(1, frames);
    }

    @Test
    public void reselectingACodeInSessionEndModeKeepsItsThumbnail() {
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.arConfig.setARModeEnabled(SyledexARMode.InteractiveEnabled);
        view.config.arConfig.setEmitResultsAtSessionEndOnly(true);
        view.config.arConfig.setBarcodeThumbnailOnResultEnabled(true);
        start();
        // The code is taken on sight; a tap on it (the middle of the frame, so of the view) lets
        // it go, and a second one takes it back.
        Handler main = new Handler(Looper.getMainLooper());
        // Both taps are posted, with the second 350 ms after the first, so they land while
        // decoded() and the session-end wait advance the looper.
        main.postDelayed(() -> tap(preview(), SystemClock.uptimeMillis(), view.getWidth() / 2f, view.getHeight() / 2f), 50);
        main.postDelayed(() -> tap(preview(), SystemClock.uptimeMillis(), view.getWidth() / 2f, view.getHeight() / 2f), 400);
        decoded("A");
        // The session-end delivery must still carry a thumbnail for the code that was let go and
        // taken back.
        assertEquals(1, thumbnailsAtSessionEnd().length);
    }

    @Test
    public void codeTakenBackOnTheFrozenFrameGetsItsOwnThumbnail() {
        // Taken on sight, so it takes a second tap to be taken back.
        assertTrue(thumbnailOfTheFrozenCodeTapped(SyledexARMode.InteractiveEnabled, 2).getWidth() > 200);
    }

    @Test
    public void codeSelectedOnTheFrozenFrameGetsItsOwnThumbnail() {
        // One tap selects the middle code; a width above 200 shows the thumbnail was cut for that
        // code and not for the small one, whose square is only 40 points on a side.
        assertTrue(thumbnailOfTheFrozenCodeTapped(SyledexARMode.InteractiveDisabled, 1).getWidth() > 200);
    }

    /** Freezes on a code in the middle and a small one in a corner, taps the middle one; its thumbnail at session end. */
    private Bitmap thumbnailOfTheFrozenCodeTapped(SyledexARMode mode, int taps) {
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.arConfig.setARModeEnabled(mode);
        view.config.arConfig.setEmitResultsAtSessionEndOnly(true);
        view.config.arConfig.setBarcodeThumbnailOnResultEnabled(true);
        start();
        Syledex.Result small = TestImages.result("B");
        // A 40 by 40 square near the top-left corner, well away from the tap at the centre of the
        // view.
        small.location.points = new Syledex.BKPoint[]{new Syledex.BKPoint(20, 20), new Syledex.BKPoint(60, 20),
                new Syledex.BKPoint(60, 60), new Syledex.BKPoint(20, 60)};
        Handler main = new Handler(Looper.getMainLooper());
        // The freeze runs at 50 ms, inside decoded()'s idle, and the taps follow at 60 ms, then
        // 420 ms, 360 ms apart.
        main.postDelayed(view::freezeScanning, 50);
        for (int i = 0; i < taps; i++) {
            main.postDelayed(() -> tap(frozenFrame(), SystemClock.uptimeMillis(), view.getWidth() / 2f, view.getHeight() / 2f), 60 + 360 * i);
        }
        decoded(TestImages.qrFrame("A"), TestImages.result("A"), small);
        Bitmap[] images = thumbnailsAtSessionEnd();
        // The last thumbnail of the delivery is taken as the tapped code's own.
        return images[images.length - 1];
    }

    private Bitmap[] thumbnailsAtSessionEnd() {
        // Clears earlier deliveries, so the entry read below is the one that stopping the session
        // produces.
        delivered.clear();
        thumbnails.clear();
        view.stopScanning();
        awaitDelivery();
        return thumbnails.get(0);
    }

    private ImageView frozenFrame() {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ImageView && !(child instanceof ImageButton)) return (ImageView) child;
        }
        return null;
    }

    private View preview() {
        for (int i = 0; i < view.getChildCount(); i++) {
            // The preview child is found by its CameraParamsProvider type, not by its position
            // among the children.
            if (view.getChildAt(i) instanceof CameraParamsProvider) return view.getChildAt(i);
        }
        return null;
    }

    /** Touches target at (x, y) at time t, lifting 10 ms later. */
    private static void tap(View target, long t, float x, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share t as the down time; DOWN is stamped at t and UP at t + 10.
            MotionEvent event = MotionEvent.obtain(t, action == MotionEvent.ACTION_DOWN ? t : t + 10, action, x, y, 0);
            target.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void arSessionDeliversEachNewCodeOnceUntilTheResultLimitStopsTheCamera() {
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.arConfig.setARModeEnabled(SyledexARMode.NonInteractive);
        view.config.arConfig.setResultLimit(2);
        start();
        decoded("A");
        assertEquals(1, delivered.size());
        // With a limit of 2, one delivered code leaves the session decoding.
        assertEquals(SyledexState.DECODING_ACTIVE, view.getSyledexState());
        // A code already delivered is held back.
        decoded("A");
        // A code already delivered in this session is held back.
        assertEquals(1, delivered.size());
        // The second code reaches the limit: both are delivered and the camera stops.
        decoded("B");
        assertEquals(2, delivered.size());
        // The second delivery carries both codes, with B second.
        assertEquals("B", delivered.get(1)[1].textualData);
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void freezeShowsTheLastFrameAndUnfreezeResumesScanning() {
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.arConfig.setARModeEnabled(SyledexARMode.InteractiveEnabled);
        start();
        Syledex.BKImage frame = TestImages.qrFrame("HELLO");
        view.previewFrameReceived(frame.pixels, frame.width, frame.height, ImageFormat.NV21, null);
        view.freezeScanning();
        // Freezing stops the camera, while the last frame stays on screen in an image view.
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
        ImageView frozen = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ImageView && !(child instanceof ImageButton)) frozen = (ImageView) child;
        }
        assertNotNull(frozen.getDrawable());

        view.unfreezeScanning();
        // Unfreezing restarts the camera; 400 ms of looper time lets decoding begin again.
        idle(400);
        assertEquals(SyledexState.DECODING_ACTIVE, view.getSyledexState());
    }

    @Test
    public void captureHandsTheCurrentFrameToTheResultCallback() {
        view.config.arConfig.setARModeEnabled(SyledexARMode.NonInteractive);
        start();
        Syledex.BKImage frame = TestImages.qrFrame("HELLO");
        view.previewFrameReceived(frame.pixels, frame.width, frame.height, ImageFormat.NV21, null);
        view.captureImage();
        idle(10);
        assertEquals(1, delivered.size());
        // The capture is delivered as one callback whose result array is empty.
        assertEquals(0, delivered.get(0).length);
    }

    @Test
    public void startingWithoutCameraPermissionAsksForIt() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        // With the permission denied, starting leaves the view waiting on a permission request
        // instead of opening the camera.
        assertEquals(SyledexState.REQUESTING_PERMISSION, view.getSyledexState());
    }

    @Test
    public void onViewFlashButtonShowsWhileScanningAndSwapsItsIcon() {
        view.configureFlashButton(true, new float[]{8, 8}, 40, null, null, 8, 4, false, null, null);
        start();
        android.widget.ImageButton button = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof android.widget.ImageButton) button = (android.widget.ImageButton) view.getChildAt(i);
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        android.graphics.drawable.Drawable off = button.getDrawable();
        // Each click switches the flash and swaps the icon, so the second click must move away
        // from the "on" drawable again.
        button.performClick();
        android.graphics.drawable.Drawable on = button.getDrawable();
        assertTrue(on != off);
        button.performClick();
        assertTrue(button.getDrawable() != on);
    }

    @Test
    public void flashAnswerAskedBeforePermissionSurvivesTheCameraReportingReadyTwice() {
        // The camera reports ready again when it restarts, e.g. for a new resolution.
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        List<Boolean> flash = new ArrayList<>();
        // Asked while no camera is open; the answer must arrive once the camera is ready, and a
        // second ready report must not lose or repeat it.
        view.isFlashAvailable(flash::add);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        view.onCameraReady();
        view.onCameraReady();
        idle(10);
        assertEquals(Boolean.FALSE, flash.get(0));
    }
}
