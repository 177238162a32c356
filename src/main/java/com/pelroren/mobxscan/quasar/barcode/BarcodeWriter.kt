/*
 * Types a scanned barcode into the focused text field through an InputConnection, wrapped by a
 * preamble and a postamble. Each amble's text, action code and order are read from preferences
 * once, at construction, so later preference changes only reach a new instance. writeBarcode
 * stores the connection and editor info, then runs the preamble, commits the barcode, runs the
 * postamble and finishes composing, in that order.
 */
package com.pelroren.mobxscan.quasar.barcode

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.pelroren.mobxscan.quasar.utils.AutomationUtil
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

class BarcodeWriter(context: Context) {
    /**
     * Assigned at the start of every writeBarcode call, before any helper reads it.
     */
    private lateinit var currentInputConnection: InputConnection
    private lateinit var currentInputEditorInfo: EditorInfo


    val preferencesManager: PreferencesManager = PreferencesManager.getInstance(context)

    private var preambleText: String
    private var preambleOrder: String
    private var preambleAction = -1

    private var postambleText: String
    private var postambleOrder: String
    private var postambleAction = -1

    init {
        preambleText = ""
        preambleOrder = ""
        postambleText = ""
        postambleOrder = ""
        initializeAutomation()
    }


    private fun initializeAutomation() {
        preambleText = AutomationUtil.escapeText(preferencesManager.getPreambleText())
        preambleOrder = preferencesManager.getPreambleOrder()
        // toInt throws NumberFormatException if the stored value is not a whole number.
        preambleAction = preferencesManager.getPreambleList().toInt()
        postambleText = AutomationUtil.escapeText(preferencesManager.getPostambleText())
        postambleAction = preferencesManager.getPostambleList().toInt()
        postambleOrder = preferencesManager.getPostambleOrder()
    }


    private fun doAutomationText(preOrPost: String?) {
        // A null value throws here, and an empty one still commits an empty string.
        val length = preOrPost!!.length
        if (length > 0) {
            currentInputConnection.commitText(preOrPost, 1)
        } else
            currentInputConnection.commitText("", 1)
    }

    private fun doAutomationAction(actionType: Int) {
        // Codes 1 to 0xFFFF are key codes. Codes 0x10000 to 0x100FF map to editor action ids by
        // subtracting 0x10000, so 0x10003 becomes action 3. Exactly 0x10100 uses the field's own
        // action. Any other value, including the default -1, does nothing.
        if (actionType >= 1 && actionType < 0x10000) {
            // The Enter key code is committed as a newline character rather than sent as key down
            // and up events.
            if (actionType == KeyEvent.KEYCODE_ENTER) {
                currentInputConnection.commitText("\n", 1)
            } else {
                var ev = KeyEvent(KeyEvent.ACTION_DOWN, actionType)
                currentInputConnection.sendKeyEvent(ev)
                ev = KeyEvent(KeyEvent.ACTION_UP, actionType)
                currentInputConnection.sendKeyEvent(ev)
            }
        } else if (actionType >= 0x10000 && actionType < 0x10100) {
            val actId = actionType - 0x10000
            currentInputConnection.performEditorAction(actId)
        } else if (actionType == 0x10100) {
            // The mask keeps the no-enter-action flag, so a field with that flag set matches no
            // case and gets a newline.
            when (currentInputEditorInfo.imeOptions and (EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_MASK_ACTION)) {
                EditorInfo.IME_ACTION_GO -> currentInputConnection.performEditorAction(EditorInfo.IME_ACTION_GO)
                EditorInfo.IME_ACTION_NEXT -> currentInputConnection.performEditorAction(EditorInfo.IME_ACTION_NEXT)
                EditorInfo.IME_ACTION_SEARCH -> currentInputConnection.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
                EditorInfo.IME_ACTION_SEND -> currentInputConnection.performEditorAction(EditorInfo.IME_ACTION_SEND)
                else -> currentInputConnection.commitText("\n", 1)
            }
        }
    }

    private fun doAutomation(preOrPost: String?, actionType: Int, order: String?) {
        // "TA" sends the text before the action, and any other order string sends the action
        // first.
        if (order!!.compareTo("TA") == 0) {
            doAutomationText(preOrPost)
            doAutomationAction(actionType)
        } else {
            doAutomationAction(actionType)
            doAutomationText(preOrPost)
        }
    }
    fun writeBarcode(barcode: String, inputConnection: InputConnection, editorInfo: EditorInfo) {
        currentInputConnection = inputConnection
        currentInputEditorInfo = editorInfo

        doAutomation(preambleText, preambleAction, preambleOrder)
        currentInputConnection.commitText(barcode, 1)
        doAutomation(postambleText, postambleAction, postambleOrder)
        // Ends any composing region so the committed text is final.
        currentInputConnection.finishComposingText()
    }
    
}
