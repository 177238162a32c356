/*
 * Draws the activation screen purely from its parameters. It holds no state and starts nothing, so
 * the caller decides when it is busy, which message to show and whether the done button appears,
 * and it receives both button taps. The second overload only renames the parameters and forwards
 * them in the first one's order, with isErrorStatus defaulting to false.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The activation screen: title and note, progress while busy, the server's message (as an error
 * when isError), the start button and, once done, the done button.
 */
@Composable
fun ActivationScreen(
    activateTitle: String,
    internetRequired: String,
    startActivation: String,
    doneActivation: String,
    contactingServer: String,
    messageText: String,
    showDoneButton: Boolean,
    isBusy: Boolean,
    isError: Boolean,
    onActionClick: () -> Unit,
    onFinishClick: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(activateTitle, style = MaterialTheme.typography.headlineSmall)
            Text(internetRequired, textAlign = TextAlign.Center)
            // The progress indicator and the contacting text appear together, and only while
            // isBusy.
            if (isBusy) {
                CircularProgressIndicator()
                Text(contactingServer)
            }
            // An empty message hides the text entirely. When isError is set, the text is drawn in
            // the error colour and also marked as an error for accessibility services.
            if (messageText.isNotEmpty()) {
                Text(
                    messageText,
                    modifier = if (isError) Modifier.semantics { error(messageText) } else Modifier,
                    color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
            }
            // The start button is drawn whatever isBusy is, and each tap goes to onActionClick.
            Button(onClick = onActionClick) { Text(startActivation) }
            // The done button is the only route to onFinishClick, so the caller must set
            // showDoneButton for the user to finish.
            if (showDoneButton) {
                Button(onClick = onFinishClick) { Text(doneActivation) }
            }
        }
    }
}

/** The previews' form of the same screen, handed on under the screen's own names. */
@Composable
fun ActivationScreen(
    title: String,
    subtitle: String,
    buttonText: String,
    buttonTextB: String,
    loadingText: String,
    statusText: String,
    isSuccessStatus: Boolean,
    isBusyActivating: Boolean,
    onActivateLicense: () -> Unit,
    onCancel: () -> Unit,
    isErrorStatus: Boolean = false,
) = ActivationScreen(
    title, subtitle, buttonText, buttonTextB, loadingText, statusText,
    isSuccessStatus, isBusyActivating, isErrorStatus, onActivateLicense, onCancel
)
