/*
 * Tests the keyboard input service under Robolectric. Each test builds a KeyboardHost around one
 * shared editor, presses keys by their labels, and then checks the editor's text, the editor
 * action it ran, or the scanner window with its licence banner and decoding state. Preferences are
 * reset in the init block before the editor field is built. After each test, stop destroys the
 * host's controller. Because host is lateinit, every test must assign it, either directly or
 * through openScanner, or stop throws an UninitializedPropertyAccessException.
 */
package com.pelroren.mobxscan.quasar

import android.Manifest
import android.app.Application
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.utils.ScreenUtil
import com.syledex.Syledex
import com.syledex.SyledexView
import com.syledex.enums.SyledexState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemKeyboardTest {
    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so this
     * reset happens before editor() below. The keyboard therefore sees a fresh, empty
     * PreferencesManager for this test's application.
     */
    init {
        freshPreferences()
    }

    /**
     * The same editor is passed to each KeyboardHost, and its text is what the asserts read.
     */
    private val editor = editor()
    private lateinit var host: KeyboardHost

    /**
     * Runs after every test, including one that failed after host was assigned.
     */
    @After
    fun stop() {
        host.controller.destroy()
    }

    /** A result whose location is a square of side 20 centred on ([x], [y]) in camera pixels. */
    private fun result(text: String, x: Float, y: Float) = Syledex.Result().apply {
        // The barcode text that the keyboard would type if the result were accepted.
        textualData = text
        location = Syledex.BKLocation().apply {
            // The corners run top-left, top-right, bottom-right, bottom-left, with y growing
            // downwards. For (960, 540) that gives (950, 530), (970, 530), (970, 550) and (950,
            // 550).
            points = arrayOf(Syledex.BKPoint(x - 10, y - 10), Syledex.BKPoint(x + 10, y - 10), Syledex.BKPoint(x + 10, y + 10), Syledex.BKPoint(x - 10, y + 10))
        }
    }

    /**
     * Puts the keyboard into its scanner state, the starting point for the scanner tests.
     */
    private fun openScanner() {
        host = KeyboardHost(editor)
        host.press("Scan")
    }

    @Test
    fun keysTypeIntoTheEditorAndEnterRunsTheEditorsAction() {
        // -1 means that no editor action has arrived yet.
        var action = -1
        // With a single-line editor and IME_ACTION_GO, the test checks that Enter runs the
        // editor's action rather than inserting a newline.
        editor.isSingleLine = true
        editor.imeOptions = EditorInfo.IME_ACTION_GO
        editor.setOnEditorActionListener { _, actionId, _ -> action = actionId; true }
        host = KeyboardHost(editor)
        // "x" is typed and then removed by "Del", so the editor holds "hi" when Enter runs the
        // action.
        host.press("h", "i", "x", "Del", "Enter")
        assertEquals("hi", editor.text.toString())
        assertEquals(EditorInfo.IME_ACTION_GO, action)
    }

    @Test
    fun scanButtonShowsTheScannerWithTheNoLicenseBannerAndScanningOff() {
        // A back camera, its permission and a preview surface: all that scanning needs but the licence.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Without the camera permission, the test would not reach the licence check it is meant to
        // show.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        openScanner()
        val surface = host.shown<SurfaceView>().first()
        // The test calls each callback registered on the preview's surface holder itself, with a
        // 720x1280 NV21 surface.
        for (callback in shadowOf(surface).fakeSurfaceHolder.callbacks) {
            callback.surfaceCreated(surface.holder)
            callback.surfaceChanged(surface.holder, ImageFormat.NV21, 720, 1280)
        }
        // Lets main-looper tasks posted with delays of up to 400 ms run before the banner is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val banner = host.window.findViewById<TextView>(R.id.license_status_text)!!
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(host.service.getString(R.string.no_license), banner.text.toString())
        // Without a licence, decoding must not be active, even with camera, permission and surface
        // in place.
        assertNotEquals(SyledexState.DECODING_ACTIVE, host.window.findViewById<SyledexView>(R.id.syledexView)!!.syledexState)
        // While the scanner is open, the Scan key is not among the keys shown.
        assertTrue(host.keys().none { it.text == "Scan" })
    }

    @Test
    fun backClosesTheScanner() {
        openScanner()
        // onKeyDown must report the Back key as consumed. The scanner view then leaves the window
        // and the Scan key returns.
        assertTrue(host.service.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNull(host.window.findViewById(R.id.syledexView))
        assertTrue(host.keys().any { it.text == "Scan" })
    }

    @Test
    fun resultsThatArriveWhileUnlicensedAreDroppedAndTheScannerCloses() {
        openScanner()
        // A result delivered straight to scanningFinished, with no licence, must leave the editor
        // empty and close the scanner.
        host.service.scanningFinished(arrayOf(result("4006381333931", 960f, 540f)), null, null)
        assertEquals("", editor.text.toString())
        assertNull(host.window.findViewById(R.id.syledexView))
    }

    @Test
    fun aimerTestAcceptsAResultOverTheAimerAndRejectsOneElsewhere() {
        openScanner()
        val syledexView = host.window.findViewById<SyledexView>(R.id.syledexView)!!
        val aimer = host.window.findViewById<View>(R.id.aimer_icon)!!
        // The aimer sits in the middle of the view: the middle of the camera frame.
        assertTrue(ScreenUtil.isAimerOverBarcode(result("1", 960f, 540f), syledexView.config?.syledexResolution, syledexView, aimer))
        // (100, 100) lies far from the middle of the frame, so the aimer test rejects it.
        assertFalse(ScreenUtil.isAimerOverBarcode(result("2", 100f, 100f), syledexView.config?.syledexResolution, syledexView, aimer))
    }
}
