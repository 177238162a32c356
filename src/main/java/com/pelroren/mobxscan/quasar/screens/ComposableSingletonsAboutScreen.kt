/*
 * Holds single shared composable lambdas for the about screen: two back-arrow icons with the
 * content description "Back", and a preview that renders AboutScreenContent with four no-op
 * callbacks.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Lambda-Klasse für den AboutScreen
 * Enthält die Zurück-Icons und die Vorschau des AboutScreen-Inhalts
 */
internal object ComposableSingletonsAboutScreen {
    @JvmField
    val topBarBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    @JvmField
    val alternateBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * The four empty lambdas are passed by position, so which callback each one fills depends on
     * AboutScreenContent's parameter order.
     */
    @JvmField
    val aboutScreenContentPreview: @Composable () -> Unit = {
        AboutScreenContent(
            { },
            { },
            { },
            { })
    }
}
