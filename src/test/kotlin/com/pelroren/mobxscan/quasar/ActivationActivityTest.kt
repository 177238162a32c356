/*
 * Tests ActivationActivity under Robolectric, where the activation request ends in a refusal.
 * startActivation launches the activity, presses the button, waits for a node carrying the Error
 * semantics property and hands back the window flags; each test then checks which entry LogFile
 * holds for the source of the code.
 */
package com.pelroren.mobxscan.quasar

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.utils.LogFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Reads the whole log again on every call, so each assertion sees entries written since an
     * earlier read.
     */
    private fun log() = LogFile(context).readAll()

    /** Presses "Start activation" and waits for the server's refusal; returns the activity's window flags. */
    private fun startActivation(intent: Intent): Int {
        ActivityScenario.launch<ActivationActivity>(intent).use { scenario ->
            compose.onNodeWithText("Start activation").performClick()
            // Polls for up to 5 s; if no error node appears, the test fails with a timeout.
            compose.waitUntil(5_000) {
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Activation failed.").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).assertIsDisplayed()
            // The progress text must be gone once the error shows.
            assertEquals(0, compose.onAllNodesWithText("Contacting activation server…").fetchSemanticsNodes().size)
            var flags = 0
            // onActivity runs the block on the main thread, so the flags are copied out through a
            // local before the scenario closes.
            scenario.onActivity { flags = it.window.attributes.flags }
            return flags
        }
    }

    @Test
    fun linkCodeIsSentAndTheRefusalShownAsAnError() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("mxsq://activate?code=AB12")).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = context.packageManager.resolveActivity(link, 0)!!.activityInfo
        // Proves the link reaches ActivationActivity through its intent filter; setClassName below
        // then makes the launch explicit to that same class.
        assertEquals(ActivationActivity::class.java.name, target.name)
        val flags = startActivation(link.setClassName(target.packageName, target.name))
        // After the refusal the window must take touches again: the FLAG_NOT_TOUCHABLE bit must be
        // 0.
        assertEquals(0, flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertTrue(log().contains("Link Activation Code"))
        assertFalse(log().contains("Missing Activation Code"))
    }

    @Test
    fun emptyCodeIsStillSentAndLogged() {
        startActivation(Intent(context, ActivationActivity::class.java))
        assertTrue(log().contains("Missing Activation Code"))
    }

    @Test
    fun scannedExtraWithoutSchemeIsIgnored() {
        // At creation the extra holds a bare code without the mxsq scheme and nothing is logged;
        // the full link delivered through newIntent is what gets logged as scanned.
        val intent = Intent(context, ActivationActivity::class.java).putExtra("ActivationCode", "AB12")
        Robolectric.buildActivity(ActivationActivity::class.java, intent).setup().use { controller ->
            assertFalse(log().contains("Scanned Activation Code"))
            controller.newIntent(Intent(intent).putExtra("ActivationCode", "mxsq://activate?code=AB12"))
            assertTrue(log().contains("Scanned Activation Code"))
        }
    }
}
