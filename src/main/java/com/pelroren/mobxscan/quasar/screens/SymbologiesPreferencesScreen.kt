/*
 * Shows a screen with a back header and two menu entries: each entry pushes the "barcode1d" or
 * "barcode2d" route onto the given NavController, and the header's back action pops this screen.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelroren.mobxscan.quasar.MenuEntry

/**
 * Symbologies: leads to the 1D and the 2D lists of barcode types.
 */
@Composable
fun SymbologiesPreferencesScreen(navController: NavController) {
    // statusBarsPadding keeps the header below the status bar while the column fills the rest of
    // the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        ScreenHeader(title = "Symbologies", onBack = { navController.popBackStack() })
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            MenuEntry("1D Barcodes", "Linear, UPC/EAN, 2 of 5, GS1, postal and other codes") {
                // The route string must match a destination in the NavController's graph, or
                // navigate throws IllegalArgumentException.
                navController.navigate("barcode1d")
            }
            MenuEntry("2D Barcodes", "QR, Data Matrix, PDF417, Aztec and other matrix codes") {
                navController.navigate("barcode2d")
            }
        }
    }
}
