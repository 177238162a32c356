/*
 * An Android input method that shows a KMManager on-screen keyboard and can swap it for a
 * full-window SyledexView barcode scanner. The KMManager extra and action buttons call
 * showScanner, which configures the scanner with activation info, sets up the flash toggle and
 * region of interest, and installs the scanner layout as the input view. hideScanner stops
 * scanning and puts the keyboard view back. Results come back through scanningFinished, which
 * checks the license again, sends prefixed codes to ActivationActivity, and writes barcodes that
 * lie under the aimer icon into the focused field. isScannerShowing is shared state that
 * onComputeInsets reads, and Back closes the scanner before it closes the keyboard.
 */
package com.pelroren.mobxscan.quasar

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.syledex.Syledex
import com.syledex.SyledexView
import com.syledex.interfaces.SyledexResultCallback
import com.solroto.engine.KMHardwareKeyboardInterpreter
import com.solroto.engine.KMManager
import com.solroto.engine.KeyboardEventHandler
import com.solroto.engine.data.Keyboard
import com.pelroren.mobxscan.quasar.activation.ActivateCallback
import com.pelroren.mobxscan.quasar.activation.ActivationInfo
import com.pelroren.mobxscan.quasar.activation.ActivationInfoStatus
import com.pelroren.mobxscan.quasar.activation.ActivationService
import com.pelroren.mobxscan.quasar.barcode.BarcodeWriter
import com.pelroren.mobxscan.quasar.barcode.SyledexSetUp
import com.pelroren.mobxscan.quasar.utils.PreferencesManager
import com.pelroren.mobxscan.quasar.utils.ScreenUtil

/**
 * Acts as its own scan callback, since startScanning is passed this. The keyboard-event listener
 * methods are implemented with empty bodies.
 */
class SystemKeyboard : InputMethodService(), KeyboardEventHandler.OnKeyboardEventListener, SyledexResultCallback {

    private lateinit var _preferences: SharedPreferences
    /**
     * Cached in onCreate and replaced after a successful server activation. It is passed to
     * SyledexSetUp, while the other status checks re-read ActivationService each time.
     */
    private lateinit var _activationInfo: ActivationInfo

    /**
     * Found inside syledexViewContainer and nulled in onDestroy, so every use goes through a safe
     * call.
     */
    private var syledexView: SyledexView? = null
    /**
     * Looked up again on every showScanner. It sets the region of interest and decides whether a
     * result counts.
     */
    private var aimerIconView: ImageView? = null
    /**
     * Inflated once and reused for every scanner session. Whether it has a parent is what the Back
     * key uses to tell if the scanner is on screen.
     */
    private lateinit var syledexViewContainer: View
    private var inputView: View? = null
    /**
     * Rebuilt on each button press that opens the scanner, before showScanner runs.
     */
    private lateinit var barcodeWriter: BarcodeWriter
    /**
     * Read by onComputeInsets to choose between full-window insets and keyboard insets.
     */
    private var isScannerShowing = false
    /**
     * Reset to false on both show and hide, so the torch and the button icon start out in
     * agreement.
     */
    private var isFlashOn = false

    /**
     * When set, its key results replace the base class handling. After onDestroy every key goes to
     * super.
     */
    private var interpreter: KMHardwareKeyboardInterpreter? = null

    /**
     * Sets up the keyboard engine, registers one keyboard and the button listeners, and starts
     * activation when none exists. It also inflates the scanner layout once, and the later methods
     * rely on that having happened.
     */
    override fun onCreate() {
        super.onCreate()

        _preferences = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)

        KMManager.addKeyboardEventListener(this)
        KMManager.initialize(applicationContext, KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM)
        interpreter = KMHardwareKeyboardInterpreter(
            applicationContext,
            KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM
        )

        // Add US-International as primary.
        val keyboard = Keyboard(
            "basic_kbdusx",
            "basic_kbdusx",
            "United States-International Basic",
            "en",
            "English",
            "1.1",
            null,
            "",
            true,
            "DejaVuSans.ttf",
            "DejaVuSans.ttf"
        )

        KMManager.addKeyboard(this, keyboard)

        // The language code matches the "en" given to the keyboard above, so suggestions apply to
        // it.
        KMManager.setMaySuggest("en", KMManager.SuggestionType.PREDICTIONS_WITH_AUTO_CORRECT)

        // This listener is responsible for showing the scanner view
        KMManager.addExtraButtonEventListener { eventType, bounds ->
            barcodeWriter = BarcodeWriter(applicationContext)
            // eventType and bounds are ignored. Any extra-button event opens the scanner.
            showScanner()
        }

        KMManager.addActionButtonEventListener { eventType, bounds ->
            Log.d(TAG, "onActionButtonLeft")
            barcodeWriter = BarcodeWriter(applicationContext)
            // Same handling as the extra button, so both buttons open the scanner the same way.
            showScanner()
        }

        // Load or activate demo
        _activationInfo = ActivationService.getActivationInfo(this)
        // Activation is requested only when no activation exists yet. On success the cached info
        // used by SyledexSetUp is refreshed. A failure leaves the status at NONE.
        if (_activationInfo.status === ActivationInfoStatus.NONE) {
            // The service is passed as both the context and the last argument. Only onSuccess
            // changes state, by re-reading the stored activation info.
            ActivationService.activateFromServer(this, "",
                object : ActivateCallback {
                // Load activation info
                override fun onSuccess(message: String?) {
                    _activationInfo = ActivationService.getActivationInfo(this@SystemKeyboard)
                }

                // Activation attempt fail
                override fun onFail(message: String?) {
                }
            }, this)
        }

        // Create scanner layout
        Syledex.SetGlobalOption(4, 1)
        // Inflated with no root, so the container has no parent until showScanner hands it to
        // setInputView.
        syledexViewContainer = LayoutInflater.from(this).inflate(R.layout.syledex_view_layout, null, false)
        syledexView = syledexViewContainer.findViewById<SyledexView>(R.id.syledexView)
    }

    /**
     * hideScanner runs first, while syledexView is still set, so flash and scanning are turned off
     * before the references are cleared. Listener removal comes before KMManager.onDestroy.
     */
    override fun onDestroy() {
        hideScanner()
        ActivationService.cancelRequests(this)
        syledexView?.config = null
        syledexView = null
        inputView = null
        KMManager.removeKeyboardEventListener(this)
        interpreter = null
        KMManager.onDestroy()
        super.onDestroy()
    }

    /**
     * Creates and returns the view that sits in the place of the keyboard.
     */
    override fun onCreateInputView(): View {
        // Created lazily once and reused. onStartInputView and hideScanner both get the keyboard
        // view through this method.
        if (inputView == null) {
            inputView = KMManager.createInputView(this)
        }
        // Detach the inputView if it is already in another view
        val inputViewParent = inputView?.parent
        // setInputView adds the view to the IME's own container, and Android throws if a view that
        // already has a parent is added again.
        if (inputViewParent is ViewGroup) {
            inputViewParent.removeView(inputView)
        }

        // Falls back to a blank view if the engine returned null.
        return inputView ?: View(this)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd,
        )
        // The engine is told to refresh its selection range after the framework has processed the
        // change.
        KMManager.updateSelectionRange(KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM)
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        // The flags are set before super so the framework sees them. They keep the keyboard and
        // scanner out of extract and fullscreen mode.
        attribute.imeOptions = (attribute.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN)
        super.onStartInput(attribute, restarting)
        KMManager.onStartInput(attribute, restarting)
        KMManager.resetContext(KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM)
        KMManager.setEnterMode(attribute.imeOptions, attribute.inputType)
        // getExtractedText may return null, and then the engine keeps only the reset context. If
        // the field holds "abc", the engine receives "abc" and then the current selection.
        currentInputConnection?.getExtractedText(ExtractedTextRequest(), 0)?.let {
            KMManager.updateText(KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM, it.text.toString())
            KMManager.updateSelectionRange(KMManager.KeyboardType.KEYBOARD_TYPE_SYSTEM)
        }
    }

    override fun onStartInputView(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInputView(attribute, restarting)
        // Show the keyboard input view.
        setInputView(onCreateInputView())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        KMManager.onConfigurationChanged(newConfig)
    }

    override fun onConfigureWindow(win: Window, isFullscreen: Boolean, isCandidatesOnly: Boolean) {
        super.onConfigureWindow(win, isFullscreen, isCandidatesOnly)
        // The window always fills the screen; the insets computed below decide how much of it is
        // content and touchable.
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onComputeInsets(outInsets: Insets) {
        // Explicitly calculate insets based on the current input view
        if (isScannerShowing) {
            // When showing scanner, set insets to cover the entire screen
            outInsets.contentTopInsets = 0
            // While scanning, zero top insets make the whole window the input area, and the full
            // frame takes touches.
            outInsets.visibleTopInsets = 0
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_FRAME
        } else {
            super.onComputeInsets(outInsets)
            // A zero height is passed when the keyboard view has not been created yet.
            KMManager.applySystemKeyboardInsets(
                this,
                outInsets,
                inputView?.height ?: 0,
                KMManager.getWindowSize(applicationContext)
            )
        }
    }

    override fun onEvaluateInputViewShown(): Boolean {
        // Always return true to make the input view visible.
        super.onEvaluateInputViewShown()
        // The framework's answer is computed but discarded, so the input view is always allowed.
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An attached scanner container means the scanner is on screen, so Back closes it and
            // the keyboard stays. Otherwise a visible keyboard is hidden.
            if (syledexViewContainer.parent != null) {
                Log.d(TAG, "Back button pressed - hiding scanner")
                hideScanner()
                return true
            }
            if (isInputViewShown) {
                KMManager.hideSystemKeyboard()
                return true
            }
        }
        // A non-null interpreter's answer is final. super is used only after onDestroy has cleared
        // the interpreter.
        return interpreter?.onKeyDown(keyCode, event) ?: super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return interpreter?.onKeyUp(keyCode, event) ?: super.onKeyUp(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent): Boolean {
        return interpreter?.onKeyMultiple(keyCode, count, event) ?: super.onKeyMultiple(
            keyCode,
            count,
            event,
        )
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return interpreter?.onKeyLongPress(keyCode, event) ?: super.onKeyLongPress(keyCode, event)
    }

    /**
     * Every step runs inside one try, so an exception is logged and swallowed, and any state
     * already set stays in place.
     */
    private fun showScanner() {
        try {
            isScannerShowing = true
            syledexView?.let {
                // Uses the activation info cached in onCreate, not a fresh read.
                SyledexSetUp.setup(this, it, _activationInfo)
            }

            // Setup Flash Button
            isFlashOn = false
            syledexView?.setFlashEnabled(isFlashOn)
            val flashButton = syledexViewContainer.findViewById<ImageButton>(R.id.flash_button)

            flashButton?.let { button ->
                // Set initial state
                button.setImageResource(R.drawable.flash_off)
                button.setColorFilter(Color.WHITE)

                button.bringToFront()

                // The toggle runs on ACTION_DOWN only. Returning true for every action also
                // consumes the up event, so no separate click follows. The toggle is skipped if
                // syledexView is null.
                button.setOnTouchListener { view, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            view.performClick() // Maintains accessibility standards
                            syledexView?.let {
                                isFlashOn = !isFlashOn
                                it.setFlashEnabled(isFlashOn)

                                val btn = view as ImageButton
                                if (isFlashOn) {
                                    btn.setImageResource(R.drawable.flash_on)
                                    btn.setColorFilter(Color.YELLOW)
                                } else {
                                    btn.setImageResource(R.drawable.flash_off)
                                    btn.setColorFilter(Color.WHITE)
                                }
                                Log.d(TAG, "Flash toggled to: $isFlashOn")
                            }
                        }
                    }
                    true // Returning true ensures the rest of the event chain is consumed
                }
            }

            // Remove from previous parent if any
            val parent = syledexViewContainer.parent
            // Same detach rule as for the keyboard view, since the container can still hang in the
            // IME from a previous session.
            if (parent is ViewGroup) {
                parent.removeView(syledexViewContainer)
            }
            // Set as input view
            setInputView(syledexViewContainer)

            // Ensure the container is visible
            syledexViewContainer.visibility = View.VISIBLE

            // Setup aimer icon for hit testing
            aimerIconView = syledexViewContainer.findViewById(R.id.aimer_icon)
            syledexView?.let { scannerView ->
                aimerIconView?.let { aimerView ->
                    scannerView.post {
                        val roi = ScreenUtil.calculateRoiFromView(scannerView, aimerView)
                        if (roi != null) {
                            scannerView.config?.setRegionOfInterest(roi.left, roi.top, roi.width, roi.height)
                            Log.i(TAG, "Syledex ROI set to: $roi")
                        }
                    }
                }
            }

            updateLicenseStatusDisplay()

            // Start scanning
            val activationInfo = ActivationService.getActivationInfo(this)
            val currentStatus = activationInfo.status

            if (currentStatus != ActivationInfoStatus.EXPIRED && currentStatus != ActivationInfoStatus.NONE) {
                syledexView?.startScanning(this)
            } else {
                Log.w(TAG, "License expired or missing - scanning disabled")
                // The message is already set by updateLicenseStatusDisplay
            }

            Log.d(TAG, "Scanner view shown and scanning started.")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing scanner view: ${e.message}", e)
        }
    }

    /**
     * Maps the activation status to the banner. TRIAL shows the days left, EXPIRED and any
     * unmatched status show red messages, and FULL hides the banner. The colors are ARGB strings
     * with an alpha byte first.
     */
    private fun updateLicenseStatusDisplay() {
        val licenseStatusText: TextView? = syledexViewContainer.findViewById(R.id.license_status_text)

        val activationInfo = ActivationService.getActivationInfo(this)
        val status = activationInfo.status

        // The status is already read at this point, but nothing changes when the layout has no
        // banner view.
        if (licenseStatusText == null) return

        if (status == ActivationInfoStatus.TRIAL) {
            licenseStatusText.visibility = View.VISIBLE
            val daysLeft = activationInfo.trialDaysLeft
            val trialText = licenseStatusText.context.getString(R.string.trial_license_days, daysLeft)
            licenseStatusText.text = trialText
            licenseStatusText.setBackgroundColor(Color.parseColor("#CCFF6600"))
        } else if (status == ActivationInfoStatus.EXPIRED) {
            licenseStatusText.visibility = View.VISIBLE
            licenseStatusText.text = licenseStatusText.context.getString(R.string.license_expired)
            licenseStatusText.setBackgroundColor(Color.parseColor("#CCFF0000"))
        } else if (status == ActivationInfoStatus.FULL) {
            licenseStatusText.visibility = View.GONE
        } else {
            // Status is NONE or unknown
            licenseStatusText.visibility = View.VISIBLE
            licenseStatusText.text = licenseStatusText.context.getString(R.string.no_license)
            licenseStatusText.setBackgroundColor(Color.parseColor("#CCFF0000"))
        }
    }

    /**
     * Called from Back, from onDestroy and after scans. Flash goes off, scanning pauses and then
     * stops, and the keyboard view returns.
     */
    private fun hideScanner() {
        try {
            isScannerShowing = false

            // Reset scanner state
            isFlashOn = false
            syledexView?.setFlashEnabled(false)

            syledexView?.pauseScanning()
            syledexView?.stopScanning()
            setInputView(onCreateInputView())

            Log.d(TAG, "Scanner view hidden and scanning stopped.")
        } catch (e: Exception) {
            Log.e(TAG, "Error hiding scanner view: ${e.message}", e)
        }
    }

    /**
     * This is the core callback method from SyledexResultCallback.
     * It is triggered when the SDK finishes a scan.
     *
     * @param results An array of Syledex.Result objects for each detected barcode.
     */
    override fun scanningFinished(
        results: Array<Syledex.Result?>?,
        barcodeImages: Array<Bitmap?>?,
        fullFrameImage: Bitmap?,
    ) {
        Log.d(TAG, "scanningFinished callback triggered.")

        // Status is re-read on every callback, so a license that lapsed mid-session closes the
        // scanner without writing anything.
        val activationInfo = ActivationService.getActivationInfo(this)

        // Check license status
        if (activationInfo.status == ActivationInfoStatus.EXPIRED ||
            activationInfo.status == ActivationInfoStatus.NONE
        ) {
            Log.w(TAG, "License expired or missing - ignoring scan results and closing scanner")
            hideScanner()
            return
        }

        val prefs = PreferencesManager.getInstance(this)
        var shouldHideScanner = false

        if (results.isNullOrEmpty()) {
            Log.i(TAG, "No barcode results found in this scan session.")
        } else {
            Log.i(TAG, "Number of results found: ${results.size}")

            for ((index, result) in results.withIndex()) {
                // Once a hide is decided, later results are skipped. With close-on-decode on and
                // three results under the aimer, only the first one is written.
                if (result == null || shouldHideScanner) continue

                Log.d(TAG, "--- Result Index: $index ---")
                val barcodeData = result.textualData

                // Handle special codes regardless of aimer position
                if (activationInfo.status != ActivationInfoStatus.FULL && barcodeData!!.startsWith("mxsq://")) {
                    activateApp(barcodeData)
                    shouldHideScanner = true
                    break
                }

                // Program only accepts barcode input if it is scanned within the aimer icon
                val syledexView = syledexView
                val aimerIconView = aimerIconView
                val isOverAimer = if (syledexView != null && aimerIconView != null) {
                    // A null answer from isAimerOverBarcode counts as outside the aimer.
                    ScreenUtil.isAimerOverBarcode(result, syledexView.config?.syledexResolution, syledexView, aimerIconView) ?: false
                } else {
                    false
                }

                if (isOverAimer) {
                    // Send the barcode data to the currently focused text field.
                    barcodeWriter.writeBarcode(
                        barcodeData!!,
                        currentInputConnection,
                        currentInputEditorInfo
                    )

                    // If the preference is off, the scanner stays open and the loop goes on
                    // writing later results.
                    if (prefs.getCloseOnDecode()) {
                        shouldHideScanner = true
                    }
                } else {
                    Log.d(TAG, "Barcode outside aimer center, ignoring: $barcodeData")
                }
            }
        }

        if (shouldHideScanner) {
            Log.d(TAG, "Hiding scanner view after processing results.")
            hideScanner()
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, not
     * an activity. The scanned text travels as the "ActivationCode" extra.
     */
    private fun activateApp(activationCode: String) {
        val intent = Intent(this, ActivationActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("ActivationCode", activationCode)
        startActivity(intent)
    }

    /**
     * These keyboard lifecycle callbacks are required by the listener interface but need no action
     * here.
     */
    override fun onKeyboardDismissed() {}

    override fun onKeyboardShown() {}

    override fun onKeyboardLoaded(keyboardType: KMManager.KeyboardType) {}

    override fun onKeyboardChanged(newKeyboard: String) {}

    companion object {
        const val TAG = "SystemKeyboard"
    }
}
