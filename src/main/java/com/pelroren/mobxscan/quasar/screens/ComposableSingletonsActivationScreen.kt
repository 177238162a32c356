package com.pelroren.mobxscan.quasar.screens

import androidx.compose.runtime.Composable

/**
 * Lambda-Klasse für alle ActivationScreen Vorschauen
 * Enthält die 4 verschiedenen Activation Preview Lambdas
 */
internal object ComposableSingletonsActivationScreen {

    // ==================== 1. SUCCESS STATE LAMBDA ====================

    /**
     * Preview: ActivationScreen Success State
     */
    @JvmField
    val successPreview: @Composable () -> Unit = {
        ActivationScreen(
            title = "License Activated",
            subtitle = "Your license has been successfully activated",
            buttonText = "Activate License",
            buttonTextB = "Continue",
            loadingText = "",
            statusText = "Congratulations! Your license has been activated successfully.",
            isSuccessStatus = true,
            isBusyActivating = false,
            onActivateLicense = { },
            onCancel = { }
        )
    }

    // ==================== 2. ERROR STATE LAMBDA ====================

    /**
     * Preview: ActivationScreen Error State
     */
    @JvmField
    val errorPreview: @Composable () -> Unit = {
        ActivationScreen(
            title = "Activation Failed",
            subtitle = "Please check your code and try again",
            buttonText = "Retry Activation",
            buttonTextB = "Done",
            loadingText = "",
            statusText = "The license code entered is invalid or has reached its maximum activation limit. Please contact support if you believe this is an error.",
            isSuccessStatus = false,
            isBusyActivating = false,
            isErrorStatus = true,
            onActivateLicense = { },
            onCancel = { }
        )
    }

    // ==================== 3. DEFAULT STATE LAMBDA ====================

    /**
     * Preview: ActivationScreen Default State
     */
    @JvmField
    val defaultPreview: @Composable () -> Unit = {
        ActivationScreen(
            title = "Activate License",
            subtitle = "Enter your license key to activate the full version",
            buttonText = "Activate License",
            buttonTextB = "Done",
            loadingText = "Activating license...",
            statusText = "Please enter a valid license key to continue using all features.",
            isSuccessStatus = false,
            isBusyActivating = false,
            onActivateLicense = { },
            onCancel = { }
        )
    }

    // ==================== 4. LOADING STATE LAMBDA ====================

    /**
     * Preview: ActivationScreen Loading State
     */
    @JvmField
    val loadingPreview: @Composable () -> Unit = {
        ActivationScreen(
            title = "Activating License",
            subtitle = "Please wait while we verify your license",
            buttonText = "Activate License",
            buttonTextB = "Done",
            loadingText = "Verifying license with server...",
            statusText = "Connecting to activation server and validating your license key.",
            isSuccessStatus = false,
            isBusyActivating = true,
            onActivateLicense = { },
            onCancel = { }
        )
    }
}
