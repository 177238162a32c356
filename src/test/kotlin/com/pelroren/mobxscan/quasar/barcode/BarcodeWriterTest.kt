/*
 * Tests BarcodeWriter by passing it an InputConnection proxy that logs each call as "method(first
 * argument)". The test then compares that log with the expected order of preamble text, key
 * actions, barcode, postamble and the final finishComposingText. Preferences are reset for each
 * test instance, so any setting a test does not store keeps its default.
 */
package com.pelroren.mobxscan.quasar.barcode

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.freshPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BarcodeWriterTest {
    private val prefs = freshPreferences()

    /** Writes [barcode] with a new BarcodeWriter and returns the calls that reached the input connection. */
    private fun write(barcode: String, imeOptions: Int = EditorInfo.IME_ACTION_NONE): List<String> {
        val calls = mutableListOf<String>()
        // A KeyEvent is logged as action:keyCode, where 0 is down and 1 is up. Methods that return
        // a boolean answer true, and all others answer null.
        val connection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InputConnection::class.java)) { _, method, args ->
            val arg = args?.firstOrNull()
            calls += method.name + "(" + (if (arg is KeyEvent) "${arg.action}:${arg.keyCode}" else arg ?: "") + ")"
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as InputConnection
        BarcodeWriter(ApplicationProvider.getApplicationContext())
            .writeBarcode(barcode, connection, EditorInfo().apply { this.imeOptions = imeOptions })
        return calls
    }

    @Test
    fun writesPreambleBarcodeAndPostambleWithTheirKeyActionsInTheStoredOrder() {
        // Escapes in the stored text are expanded before the commit, as the first expected call
        // shows.
        prefs.setPreambleText("ID\\x[3a]\\t")
        prefs.setPreambleList("61")       // Tab key
        prefs.setPreambleOrder("TA")      // text, then action
        prefs.setPostambleText("!")
        // 65541 is 0x10000 + 5, and it arrives as performEditorAction(5), which is
        // IME_ACTION_NEXT.
        prefs.setPostambleList("65541")   // editor action Next
        prefs.setPostambleOrder("AT")     // action, then text

        assertEquals(
            listOf(
                "commitText(ID:\t)", "sendKeyEvent(0:61)", "sendKeyEvent(1:61)",
                "commitText(4006381333931)",
                "performEditorAction(5)", "commitText(!)",
                "finishComposingText()"
            ),
            write("4006381333931")
        )
    }

    @Test
    fun keyActionsOutsideTheKnownRangesSendNothing() {
        // Key code 0 sends no key. The empty preamble and postamble texts are still committed as
        // commitText().
        prefs.setPreambleList("0")        // None
        prefs.setPostambleList("70000")   // above 0x10100
        assertEquals(
            listOf("commitText()", "commitText(123)", "commitText()", "finishComposingText()"),
            write("123")
        )
    }

    @Test
    fun enterKeyCommitsANewLineAndTheCombinedActionFollowsTheEditor() {
        // Key code 66 is Enter. As a preamble action it arrives as a committed newline, not as key
        // events.
        prefs.setPreambleList("66")       // Enter
        // 65792 is 0x10100. With IME_ACTION_GO it becomes performEditorAction(2).
        prefs.setPostambleList("65792")   // Enter/Search/Go/Next
        assertEquals(
            listOf("commitText()", "commitText(\n)", "commitText(1)", "commitText()", "performEditorAction(2)", "finishComposingText()"),
            write("1", EditorInfo.IME_ACTION_GO)
        )
        // Index 4 is the postamble action. When the editor sets IME_FLAG_NO_ENTER_ACTION, that
        // action becomes a committed newline instead of an editor action.
        assertEquals(
            "commitText(\n)",
            write("1", EditorInfo.IME_ACTION_GO or EditorInfo.IME_FLAG_NO_ENTER_ACTION)[4]
        )
    }
}
