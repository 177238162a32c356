package com.pelroren.mobxscan.quasar.activation

/**
 * Result of ActivationService.activateFromServer, delivered on the main thread. The message may
 * be null; callers fall back to their own text.
 */
interface ActivateCallback {
    fun onSuccess(message: String?)

    fun onFail(message: String?)
}
