/*
 * Robolectric tests of MainActivity's Compose screens on a 411 by 891 dp screen. launchApp writes
 * the setup flag into fresh preferences before the launch; each test then clicks through the
 * wizard or the menu by visible text and checks the screen shown, the stored preference, the
 * permission request or the activation status.
 */
package com.pelroren.mobxscan.quasar

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.activation.ActivationInfoStatus
import com.pelroren.mobxscan.quasar.activation.ActivationService
import com.pelroren.mobxscan.quasar.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts MainActivity as the launcher does, on fresh preferences with the setup done or not. */
fun launchApp(setupCompleted: Boolean): ActivityScenario<MainActivity> {
    // The flag is written before the launch, since the tests expect the first screen to follow it:
    // the wizard when false, the menu when true.
    freshPreferences().setSetupWizardCompleted(setupCompleted)
    return ActivityScenario.launch(MainActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstStartLandsOnTheWizardWhoseFinishMarksSetupDoneAndShowsTheMenu() {
        launchApp(setupCompleted = false).use {
            compose.onNodeWithText("Step 1 of 5: Welcome").assertIsDisplayed()
            // The wizard starts at step 1 of 5, so four clicks on Next reach step 5, where Finish
            // is shown.
            repeat(4) { compose.onNodeWithText("Next").performClick() }
            compose.onNodeWithText("Finish").performClick()
            compose.onNodeWithText("Preamble & Postamble").assertIsDisplayed()
            // Finishing must also persist the flag, not only switch to the menu.
            assertTrue(PreferencesManager.getInstance(ApplicationProvider.getApplicationContext()).isSetupWizardCompleted())
        }
    }

    @Test
    @Suppress("DEPRECATION") // how Robolectric hands a permission answer back to the activity
    fun wizardAsksForTheCameraAfterItsReasonAndOpensTheKeyboardSettings() {
        launchApp(setupCompleted = false).use { scenario ->
            compose.onNodeWithText("Next").performClick()
            // The dialog with the reason shows before any request; the request is checked only
            // after OK is pressed.
            compose.onNodeWithText("Allow camera").performClick()
            compose.onNodeWithText("Camera permission needed").assertIsDisplayed()
            compose.onNodeWithText("OK").performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                // The test answers the request itself: it grants the permission in the shadow
                // application and delivers the result by hand, one grant for the one permission
                // asked.
                shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            compose.onNodeWithText("Camera permission granted.").assertIsDisplayed()
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText("Enable keyboard").performClick()
            scenario.onActivity { activity ->
                assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
            }
        }
    }

    @Test
    fun wizardTrialRequestIsRefusedAndTheServersAnswerShows() {
        launchApp(setupCompleted = false).use {
            // Three clicks on Next reach step 4, where the trial button is.
            repeat(3) { compose.onNodeWithText("Next").performClick() }
            compose.onNodeWithText("Start trial").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Activation failed.").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("License: Not activated").assertIsDisplayed()
            // The refusal must leave the stored activation status at NONE.
            assertEquals(ActivationInfoStatus.NONE, ActivationService.getActivationInfo(ApplicationProvider.getApplicationContext()).status)
        }
    }

    @Test
    fun completedSetupLandsOnTheMenuAndEachEntryOpensItsScreen() {
        launchApp(setupCompleted = true).use {
            // Each menu entry paired with a text expected on the screen it opens.
            val screens = listOf(
                "General" to "Theme",
                "Scanner" to "Scanning speed",
                "Symbologies" to "2D Barcodes",
                "Setup Wizard" to "Step 1 of 5: Welcome",
                "Preamble & Postamble" to "Preamble (Before Barcode)",
                "About" to "License: Not activated"
            )
            for ((entry, shown) in screens) {
                compose.onNodeWithText(entry).performClick()
                compose.onNodeWithText(shown).assertIsDisplayed()
                // Back must return to the menu, titled mobXscan Quasar, before the next entry is
                // clicked.
                compose.onNodeWithContentDescription("Back").performClick()
                compose.onNodeWithText("mobXscan Quasar").assertIsDisplayed()
            }
        }
    }
}
