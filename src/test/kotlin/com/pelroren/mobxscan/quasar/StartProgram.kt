package com.pelroren.mobxscan.quasar

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.utils.LogFile
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: each method starts one part of the real program in Robolectric, prints the
 * texts it shows and saves a screenshot to target/. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun printScreen(name: String, activity: android.app.Activity) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("--- $name: ${texts.joinToString(" | ")}")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** ActivationActivity opened by the link in system property `link`, then "Start activation". */
    @Test
    fun activationLink() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val link = System.getProperty("link") ?: "mxsq://activate?code=AB12"
        println("--- link: $link")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(target.packageName, target.name)
        ActivityScenario.launch<ActivationActivity>(intent).use { scenario ->
            lateinit var activity: ActivationActivity
            scenario.onActivity { activity = it }
            printScreen("activation-link", activity)
            compose.onNodeWithText(context.getString(R.string.activation_start_activation)).performClick()
            compose.waitUntil(5_000) {
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).fetchSemanticsNodes().isNotEmpty()
            }
            printScreen("activation-link-answer", activity)
        }
        println("--- files/Log/mobXscan.log:\n" + LogFile(context).readAll())
    }

    /** The keyboard service with an editor attached: its keys, typing, and the scanner with its licence banner. */
    @Test
    fun keyboard() {
        val editor = editor()
        val host = KeyboardHost(editor)
        println("--- keyboard keys: " + host.keys().joinToString(" ") { it.text })
        saveScreenshot(host.keys().first().parent.parent as View, "keyboard")
        host.press("h", "e", "l", "l", "o")
        println("--- editor after typing h e l l o: \"${editor.text}\"")
        host.press("Scan")
        println("--- scanner licence banner: \"${host.window.findViewById<TextView>(R.id.license_status_text)!!.text}\"")
        saveScreenshot(host.window, "keyboard-scanner")
        host.controller.destroy()
    }

    private fun saveScreenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
