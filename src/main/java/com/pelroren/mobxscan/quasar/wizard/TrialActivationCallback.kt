/*
 * Writes the outcome of a trial activation into Compose state that the caller owns, so any UI
 * reading it recomposes. Both outcomes clear the busy flag.
 */
package com.pelroren.mobxscan.quasar.wizard

import androidx.compose.runtime.MutableState

import com.pelroren.mobxscan.quasar.activation.ActivateCallback

internal class TrialActivationCallback(
    private val isBusy: MutableState<Boolean>,
    private val isActivated: MutableState<Boolean>,
    private val isFullActivation: MutableState<Boolean>,
    private val messageText: MutableState<String>
) : ActivateCallback {
    override fun onSuccess(message: String?) {
        isBusy.value = false
        isActivated.value = true
        // A successful trial clears this flag, even if an earlier call had set it.
        isFullActivation.value = false
        messageText.value = message ?: "Trial license activated successfully!"
    }

    override fun onFail(message: String?) {
        isBusy.value = false
        // A null message falls back to fixed text. The activation flags stay unchanged.
        messageText.value = message ?: "Trial activation failed. Please try again."
    }
}
