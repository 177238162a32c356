package com.pelroren.mobxscan.quasar

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ImeTracker
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import androidx.core.view.allViews
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A focused EditText in an activity of its own: the app that the keyboard types into. */
fun editor(): EditText {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    return EditText(activity).also { activity.setContentView(it); it.requestFocus() }
}

/**
 * SystemKeyboard started as the system starts an input method: created, its window given a token,
 * input started on [editor]'s connection and the input view shown. Robolectric has no window
 * manager to hand an IME its token, so the token is set on the IME window here.
 */
class KeyboardHost(editor: EditText) {
    val controller = Robolectric.buildService(SystemKeyboard::class.java).create()
    val service: SystemKeyboard = controller.get()
    val window: View get() = service.window.window!!.decorView

    init {
        val imeWindow = InputMethodService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.get(service)
        imeWindow.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(imeWindow, Binder())
        @Suppress("DEPRECATION")
        val inputMethod = service.onCreateInputMethodInterface() as InputMethod
        val editorInfo = EditorInfo()
        inputMethod.startInput(editor.onCreateInputConnection(editorInfo), editorInfo)
        inputMethod.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, Binder(), ImeTracker.Token.empty())
        idle()
    }

    /** The views of type [T] now shown in the input window, in layout order. */
    inline fun <reified T : View> shown(): List<T> = window.allViews.filterIsInstance<T>().toList()

    /** The keys now shown, in rows from the top. */
    fun keys(): List<Button> = shown<Button>()

    fun press(vararg labels: String) {
        for (label in labels) keys().first { it.text == label }.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
