package com.pelroren.mobxscan.quasar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.utils.LogFile
import com.pelroren.mobxscan.quasar.utils.PreferencesManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README "Start"), not a test: it runs the program's real classes in
 * Robolectric, the host of an Android app here, prints the texts each screen shows and saves a
 * screenshot of each under target/start/. Run one method with
 * `mvn -B -ntp test -Dtest='StartProgram#<method>'`; the default test run leaves this class out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class StartProgram {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Starts MainActivity as the launcher does. A first start shows the setup wizard; with
     * -DsetupCompleted=true the setup counts as done, the main menu shows, and each of its entries
     * is opened in turn (with the 1D/2D lists and the licence PDF below them).
     */
    @Test
    fun mainActivity() {
        if (System.getProperty("setupCompleted") == "true") {
            PreferencesManager.getInstance(ApplicationProvider.getApplicationContext()).setSetupWizardCompleted(true)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario, "start")
            if (System.getProperty("setupCompleted") != "true") {
                // The wizard's steps; the trial request goes to the licence server and its answer shows.
                for (step in listOf("Camera", "Keyboard", "License")) open(scenario, "Next", "wizard $step")
                compose.onNodeWithText("Start trial").performClick()
                val refused = ApplicationProvider.getApplicationContext<Context>().getString(R.string.activation_Failed)
                compose.waitUntil(10_000) { compose.onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
                show(scenario, "wizard trial")
                open(scenario, "Next", "wizard Done")
                open(scenario, "Finish", "after setup")
                return
            }
            for (entry in listOf("General", "Scanner", "Symbologies", "Setup Wizard", "Preamble & Postamble", "About")) {
                open(scenario, entry)
                when (entry) {
                    "Symbologies" -> for (list in listOf("1D Barcodes", "2D Barcodes")) {
                        open(scenario, list)
                        back(scenario)
                    }
                    "About" -> {
                        open(scenario, "System Info")
                        back(scenario)
                        open(scenario, "Log")
                        back(scenario)
                        compose.onNodeWithText("License and Warranty").performClick()
                        // The pages are rendered off the main thread.
                        compose.waitUntil(30_000) {
                            compose.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty()
                        }
                        show(scenario, "License and Warranty")
                        back(scenario)
                    }
                }
                back(scenario)
            }
        }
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
            show(scenario, "activation-link")
            compose.onNodeWithText(context.getString(R.string.activation_start_activation)).performClick()
            compose.waitUntil(5_000) {
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).fetchSemanticsNodes().isNotEmpty()
            }
            show(scenario, "activation-link-answer")
        }
        println("--- files/Log/mobXscan.log:\n" + LogFile(context).readAll())
    }

    /**
     * The keyboard service started with an editor attached and its input view shown: prints its
     * keys, types into the editor and prints its text, then opens the scanner and prints its
     * licence banner.
     */
    @Test
    fun keyboard() {
        val editor = editor()
        val host = KeyboardHost(editor)
        println("== keyboard\n  " + host.keys().joinToString(" ") { it.text })
        screenshot(host.keys().first().parent.parent as View, "keyboard")
        host.press("h", "e", "l", "l", "o")
        println("== editor after typing h e l l o\n  [${editor.text}]")
        host.press("Scan")
        println("== scanner\n  " + host.window.findViewById<TextView>(R.id.license_status_text)!!.text)
        screenshot(host.window, "keyboard scanner")
        host.controller.destroy()
    }

    private fun open(scenario: ActivityScenario<out Activity>, text: String, name: String = text) {
        compose.onNodeWithText(text).performClick()
        show(scenario, name)
    }

    private fun back(scenario: ActivityScenario<out Activity>) {
        scenario.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Prints every text, field and icon label on the screen, and saves a screenshot named [name]. */
    private fun show(scenario: ActivityScenario<out Activity>, name: String) {
        compose.waitForIdle()
        println("== $name")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text.replace("\n", "\n  ")) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  (" + it + ")") }
            node.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        scenario.onActivity { screenshot(it.window.decorView, name) }
    }

    private fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/" + name.replace(Regex("[^A-Za-z0-9]+"), "_") + ".png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $file")
    }
}
