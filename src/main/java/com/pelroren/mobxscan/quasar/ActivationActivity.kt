/*
 * Runs a screen that activates the app by sending an activation code to ActivationService and
 * showing the result. At creation, the code is read first from the launching URI's query and then
 * from an "ActivationCode" extra, so a valid extra replaces a code taken from the link.
 * onNewIntent reads only the extra. Four Compose state fields feed ActivationScreen. The state
 * check, the button handler and the service callbacks all rewrite them, so the screen recomposes
 * as they change. The state check runs in onCreate and again in each onResume, and pending service
 * requests are cancelled in onDestroy.
 */
package com.pelroren.mobxscan.quasar

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelroren.mobxscan.quasar.activation.ActivateCallback
import com.pelroren.mobxscan.quasar.activation.ActivationInfoStatus
import com.pelroren.mobxscan.quasar.activation.ActivationService
import com.pelroren.mobxscan.quasar.screens.ActivationScreen
import com.pelroren.mobxscan.quasar.utils.LogFile

class ActivationActivity : ComponentActivity() {

    private lateinit var _logFile: LogFile
    /**
     * Holds the code sent on the next button press. Empty means none was found, and it is cleared
     * after a successful activation.
     */
    private var _activationCode: String = ""

    /**
     * Backed by mutableStateOf so that writes from the service callbacks recompose
     * ActivationScreen.
     */
    private var _isBusy by mutableStateOf(false)
    private var _showDoneButton by mutableStateOf(false)
    private var _messageText by mutableStateOf("")
    private var _isError by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        _logFile = LogFile(this)

        tryGetCodeFromUri()
        tryGetCodeFromExtra()
        checkActivationState()

        setContent {
            val titleActivate = getString(R.string.activation_activate_title)
            val activationRequired = getString(R.string.activation_internet_required)
            val startActivationString = getString(R.string.activation_start_activation)
            val activationDoneString = getString(R.string.activation_activation_done)
            val contactingServerString = getString(R.string.activation_contacting_server)

            // remember keeps the same lambda instances across recompositions, so ActivationScreen
            // receives stable callbacks.
            val onActionClick = remember { { onButtonClick() } }
            val onFinishClick = remember { { finish() } }

            ActivationScreen(
                activateTitle = titleActivate,
                internetRequired = activationRequired,
                startActivation = startActivationString,
                doneActivation = activationDoneString,
                contactingServer = contactingServerString,
                messageText = _messageText,
                showDoneButton = _showDoneButton,
                isBusy = _isBusy,
                isError = _isError,
                onActionClick = onActionClick,
                onFinishClick = onFinishClick,
            )

        }
    }

    /**
     * Only a FULL status changes state. Any other status leaves the current message and buttons as
     * they are, so an error text from a failed attempt stays visible after onResume.
     */
    private fun checkActivationState() {
        val activationInfo = ActivationService.getActivationInfo(this)
        if (activationInfo.status == ActivationInfoStatus.FULL) {
            _showDoneButton = true
            _isError = false
            val activatedString = resources.getString(R.string.activation_already_activated)
            setMessageText(activatedString)
        }
    }

    override fun onDestroy() {
        ActivationService.cancelRequests(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the intent read inside tryGetCodeFromExtra return this new intent rather
        // than the launching one.
        setIntent(intent)
        tryGetCodeFromExtra()
        // Clears the busy state and re-enables touch in case a request was in progress when the
        // new intent arrived.
        setBusy(false)
    }

    override fun onResume() {
        super.onResume()
        checkActivationState()
    }

    private fun onButtonClick() {
        setBusy(true)
        setMessageText("")
        _isError = false
        // An empty code is only logged here; the request below is still sent with the empty
        // string.
        if (_activationCode.isEmpty()) {
            _logFile.write("Missing Activation Code")
        }

        ActivationService.activateFromServer(
            this,
            _activationCode,
            object : ActivateCallback {
                override fun onSuccess(message: String?) {
                    setBusy(false)
                    // After a success, a further press sends an empty code unless a new one
                    // arrives.
                    _activationCode = ""
                    _showDoneButton = true
                    _isError = false
                    setMessageText(message)
                }

                override fun onFail(message: String?) {
                    setBusy(false)
                    _isError = true
                    setMessageText(message)
                }
            },
            this
        )
    }

    private fun setMessageText(message: String?) {
        // A null message from the service is shown as empty text.
        _messageText = message ?: ""
    }

    // While busy, the window ignores touch input
    private fun setBusy(isBusy: Boolean) {
        _isBusy = isBusy
        if (isBusy) {
            // The done button is hidden while a request runs; only the success path sets it again.
            _showDoneButton = false
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun tryGetCodeFromExtra() {
        val activationCodeExtra = intent.getStringExtra("ActivationCode")
        if (activationCodeExtra.isNullOrEmpty()) {
            return
        }

        if (activationCodeExtra.startsWith("mxsq://")) {
            _logFile.write("Scanned Activation Code")
            _activationCode = activationCodeExtra.split("=").last().trim('#')
            Log.d("ActivationActivity", "onNewIntent ActivationCode: $_activationCode")
        }
    }

    private fun tryGetCodeFromUri() {
        val queryString = if (intent.data != null) intent.data?.query.toString() else ""
        if (queryString.isNotEmpty()) {
            val queryParts = queryString.split("=")
            if (queryParts.size > 1) {
                // The code is everything after the last "=". For example, query "a=1&code=XY"
                // gives "XY", while a query without "=" leaves the code unchanged.
                _activationCode = queryParts.last()
                _logFile.write("Link Activation Code")
            }
            Log.d("ActivationActivity", "onNewIntent ActivationCode: $_activationCode")
        }
    }

}
