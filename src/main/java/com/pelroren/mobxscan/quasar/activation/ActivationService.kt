package com.pelroren.mobxscan.quasar.activation

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Holds the device's activation and sends activation requests to the licence server. Requests
 * run one at a time off the main thread; their callbacks arrive on the main thread unless the
 * request was cancelled by its tag first.
 */
object ActivationService {
    private const val PREFERENCES = "activation"
    private const val KEY_STATUS = "status"
    private const val KEY_TRIAL_END = "trial_end"
    private const val KEY_FEATURES = "features"
    private const val KEY_KEY_TYPE = "key_type"
    private const val KEY_LICENSE_ID = "license_id"
    private const val KEY_LICENSE_KEY = "license_key"
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    private class Request(val tag: Any, val callback: ActivateCallback)

    private val _pendingRequests = Collections.synchronizedList(mutableListOf<Request>())
    private val _executor = Executors.newSingleThreadExecutor { Thread(it, "activation").apply { isDaemon = true } }
    private val _mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** The stored activation; NONE when nothing is stored, EXPIRED once a trial has no day left. */
    fun getActivationInfo(context: Context): ActivationInfo {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var status = ActivationInfoStatus.valueOf(preferences.getString(KEY_STATUS, null) ?: ActivationInfoStatus.NONE.name)
        var trialDaysLeft = 0
        if (status == ActivationInfoStatus.TRIAL) {
            val millisLeft = preferences.getLong(KEY_TRIAL_END, 0) - System.currentTimeMillis()
            trialDaysLeft = ((millisLeft + DAY_MILLIS - 1) / DAY_MILLIS).toInt().coerceAtLeast(0)
            if (trialDaysLeft == 0) status = ActivationInfoStatus.EXPIRED
        }
        return ActivationInfo(
            status,
            trialDaysLeft,
            preferences.getString(KEY_FEATURES, "") ?: "",
            preferences.getString(KEY_KEY_TYPE, "") ?: "",
            preferences.getString(KEY_LICENSE_ID, "") ?: ""
        )
    }

    /**
     * Asks the server to activate this device with [code]; an empty code asks for the trial.
     * A granted licence is stored before onSuccess runs.
     */
    fun activateFromServer(context: Context, code: String, callback: ActivateCallback, tag: Any) {
        val appContext = context.applicationContext
        val request = Request(tag, callback)
        _pendingRequests.add(request)
        _executor.execute {
            val answer = ActivationServer.activate(appContext, code)
            _mainHandler.post {
                if (!_pendingRequests.remove(request)) return@post
                val info = answer.info
                if (info == null) {
                    callback.onFail(answer.message)
                } else {
                    store(appContext, info, answer.licenseKey)
                    callback.onSuccess(answer.message)
                }
            }
        }
    }

    /** Drops every pending request started with [tag]; their callbacks never run. */
    fun cancelRequests(tag: Any) {
        _pendingRequests.removeAll { it.tag == tag }
    }

    /** The stored licence key for the scanning SDK while a licence is in force, else empty. */
    fun getLicenseKey(activationInfo: ActivationInfo, context: Context): String {
        if (activationInfo.status != ActivationInfoStatus.TRIAL && activationInfo.status != ActivationInfoStatus.FULL) {
            return ""
        }
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LICENSE_KEY, "") ?: ""
    }

    private fun store(context: Context, info: ActivationInfo, licenseKey: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            putString(KEY_STATUS, info.status.name)
            putLong(KEY_TRIAL_END, System.currentTimeMillis() + info.trialDaysLeft * DAY_MILLIS)
            putString(KEY_FEATURES, info.features)
            putString(KEY_KEY_TYPE, info.keyType)
            putString(KEY_LICENSE_ID, info.licenseId)
            putString(KEY_LICENSE_KEY, licenseKey)
        }
    }
}
