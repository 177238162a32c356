/*
 * Holds two composable lambdas as shared values: a back-arrow icon with the description "Back",
 * and a lambda that renders GeneralPreferencesScreen with a nav controller of its own.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController

internal object ComposableSingletonsGeneralPreferencesScreenKt {
    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

    /**
     * The nav controller comes from rememberNavController, so it is kept across recompositions of
     * this lambda.
     */
    @JvmField
    val screenPreview: @Composable () -> Unit =
        {
            val navController = rememberNavController()

            GeneralPreferencesScreen(navController)
        }
}
