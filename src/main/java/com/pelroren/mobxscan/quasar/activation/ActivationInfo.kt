package com.pelroren.mobxscan.quasar.activation

/** Licence state of this device, as named by the activation_Status_* strings. */
enum class ActivationInfoStatus { NONE, TRIAL, FULL, EXPIRED }

/**
 * The stored activation. trialDaysLeft counts only for TRIAL; the other fields are the licence's
 * details as the server granted them, empty when nothing is stored.
 */
class ActivationInfo(
    val status: ActivationInfoStatus,
    val trialDaysLeft: Int,
    val features: String,
    val keyType: String,
    val licenseId: String
)
