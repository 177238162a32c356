/*
 * Once its Compose DisposableEffect is disposed, asks ActivationService to cancel the activation
 * requests made under this tag.
 */
package com.pelroren.mobxscan.quasar.wizard

import androidx.compose.runtime.DisposableEffectResult

import com.pelroren.mobxscan.quasar.activation.ActivationService

internal class ActivationRequestDisposable(
    private val requestTag: Any
) : DisposableEffectResult {
    override fun dispose() {
        ActivationService.cancelRequests(requestTag)
    }
}
