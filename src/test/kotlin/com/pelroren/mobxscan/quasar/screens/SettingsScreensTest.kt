/*
 * Drives the app's Compose settings screens from a launch with setup already done. It checks both
 * what each screen shows and what PreferencesManager stores after a click or text input. open
 * clicks labels in turn, and each label must name exactly one node on the screen the previous
 * click opened. The licence PDF pages are rendered through the PdfRenderer shadows set up in the
 * config. isDark decides the theme by drawing the window as the device would and measuring one
 * background pixel.
 */
package com.pelroren.mobxscan.quasar.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.MainActivity
import com.pelroren.mobxscan.quasar.ShadowPdfRenderer
import com.pelroren.mobxscan.quasar.launchApp
import com.pelroren.mobxscan.quasar.utils.LogFile
import com.pelroren.mobxscan.quasar.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class SettingsScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every read fetches the instance that is current at that moment rather than one
     * saved when the test object was made.
     */
    private val preferences get() = PreferencesManager.getInstance(ApplicationProvider.getApplicationContext())

    /**
     * onNodeWithText fails when no node or more than one node has the label, so the order of the
     * entries matters.
     */
    private fun open(vararg entries: String) = entries.forEach { compose.onNodeWithText(it).performClick() }

    @Test
    fun symbologySwitchStartsFromTheTypesDefaultAndStoresTheChange() {
        launchApp(setupCompleted = true).use {
            open("Symbologies", "2D Barcodes")
            // QR Code starts on and MicroPDF417 starts off, which are their types' defaults. The
            // clicks invert both.
            compose.onNodeWithText("QR Code").assertIsOn()
            compose.onNodeWithText("MicroPDF417").assertIsOff().performClick()
            compose.onNodeWithText("QR Code").performClick()
            assertTrue(preferences.getBarcodeTypeEnabled(PreferencesManager.ENABLE_MICROPDF417))
            assertFalse(preferences.getBarcodeTypeEnabled(PreferencesManager.ENABLE_QR))
        }
    }

    @Test
    fun scannerDropdownAndSwitchStoreTheirValues() {
        launchApp(setupCompleted = true).use {
            // "Normal" and "Full HD" open the dropdowns showing the current values, "Fast" and
            // "HD" pick the new ones, and the last click turns beep off.
            open("Scanner", "Normal", "Fast", "Full HD", "HD", "Beep on success")
            assertEquals("Fast", preferences.getScanningSpeed())
            assertEquals("HD", preferences.getSyledexResolution())
            assertFalse(preferences.getBeepOnSuccess())
            // The closed dropdown now shows the chosen speed.
            compose.onNodeWithText("Fast").assertIsDisplayed()
        }
    }

    @Test
    fun preambleTextIsStoredAndThePreviewFollowsIt() {
        launchApp(setupCompleted = true).use {
            open("Preamble & Postamble")
            compose.onNodeWithText("Preamble Text").performTextInput("ID:")
            assertEquals("ID:", preferences.getPreambleText())
            // The preview joins the preamble with the sample result, and performScrollToNode fails
            // if no node has this text.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Result: ID:123456789"))
        }
    }

    @Test
    fun themeChoiceIsStoredAndAppliedAtOnce() {
        launchApp(setupCompleted = true).use { scenario ->
            assertFalse(isDark(scenario))
            open("General", "System", "Dark")
            assertEquals("Dark", preferences.getTheme())
            assertTrue(isDark(scenario))
        }
    }

    @Test
    @Config(qualifiers = "+night")
    fun systemThemeFollowsTheSystemsNightMode() {
        launchApp(setupCompleted = true).use { scenario ->
            assertTrue(isDark(scenario))
            open("General", "System", "Light")
            assertFalse(isDark(scenario))
        }
    }

    @Test
    fun aboutShowsVersionLicenceSystemInfoAndTheLogWhichCanBeCleared() {
        launchApp(setupCompleted = true).use {
            // The log line is written before About opens, so the Log screen below reads it.
            LogFile(ApplicationProvider.getApplicationContext()).write("Link Activation Code")
            open("About")
            compose.onNodeWithText("Version 3.0").assertIsDisplayed()
            compose.onNodeWithText("License: Not activated").assertIsDisplayed()
            open("System Info")
            compose.onNodeWithText("SDK: 35", substring = true).assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            open("Log")
            compose.onNodeWithText("Link Activation Code", substring = true).assertExists()
            // Once the log is cleared, its screen shows "(empty)".
            open("Clear log")
            compose.onNodeWithText("(empty)").assertExists()
        }
    }

    @Test
    fun licencePdfPageShows() {
        launchApp(setupCompleted = true).use {
            open("About", "License and Warranty")
            // Page rendering runs off the main thread, so the test polls for up to 30 s until the
            // "Page 1" description appears.
            compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("License and Warranty").assertIsDisplayed()
        }
    }

    /** Whether the screen's background, drawn as the device would, is dark. */
    private fun isDark(scenario: ActivityScenario<MainActivity>): Boolean {
        compose.waitForIdle()
        var luminance = 0f
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples the middle column, 2 pixels above the bottom edge, where the background
            // shows.
            luminance = Color.luminance(bitmap.getPixel(view.width / 2, view.height - 2))
        }
        // Luminance runs from 0 for black to 1 for white, so anything below the midpoint counts as
        // dark.
        return luminance < 0.5f
    }
}
