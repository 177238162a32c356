/*
 * Holds two composable lambdas as shared values: a back-arrow icon with the description "Back",
 * and a lambda that renders PdfViewerScreen with fixed arguments.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController

internal object ComposableSingletonsPdfViewerScreenKt {
    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

    /**
     * Passes a remembered nav controller plus the fixed strings "LicenseWarranty.pdf" and "License
     * and Warranty", so the screen always shows the same document here.
     */
    @JvmField
    val screenPreview: @Composable () -> Unit =
        {
            val navController = rememberNavController()

            PdfViewerScreen(navController, "LicenseWarranty.pdf", "License and Warranty")
        }
}
