/*
 * STAND-IN for the licence (activation) server, which can't be had here. It refuses every
 * request with the app's "activation failed" text: it grants no licence, trial or key, and it
 * sends nothing anywhere.
 */
package com.pelroren.mobxscan.quasar.activation

import android.content.Context
import com.pelroren.mobxscan.quasar.R

internal object ActivationServer {

    /** The server's answer: the granted licence and its key, or no licence and the refusal. */
    class Answer(val info: ActivationInfo?, val licenseKey: String, val message: String?)

    fun activate(context: Context, code: String): Answer =
        Answer(null, "", context.getString(R.string.activation_Failed))
}
