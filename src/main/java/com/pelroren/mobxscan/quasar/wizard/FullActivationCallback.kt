/*
 * Writes the outcome of a full-license activation into Compose state that the caller owns, so any
 * UI reading it recomposes. Both outcomes clear the busy flag.
 */
package com.pelroren.mobxscan.quasar.wizard

import androidx.compose.runtime.MutableState

import com.pelroren.mobxscan.quasar.activation.ActivateCallback

internal class FullActivationCallback(
    private val isBusy: MutableState<Boolean>,
    private val isActivated: MutableState<Boolean>,
    private val isFullActivation: MutableState<Boolean>,
    private val messageText: MutableState<String>
) : ActivateCallback {
    override fun onSuccess(message: String?) {
        isBusy.value = false
        isActivated.value = true
        // This flag tells the UI that the activation was full rather than trial.
        isFullActivation.value = true
        messageText.value = message ?: "Full license activated successfully!"
    }

    override fun onFail(message: String?) {
        isBusy.value = false
        // On failure the activation flags keep their earlier values.
        messageText.value = message ?: "Activation failed. Please check your code and try again."
    }
}
