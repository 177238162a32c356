/*
 * Lists the 2D symbologies as switches under a header. Each switch is bound to its own preferences
 * key through BarcodeSwitch, which reads the stored value when first shown and writes every toggle
 * straight back. The screen keeps no state of its own besides the remembered PreferencesManager
 * instance. Back pops the navigation stack.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * Screen for enabling or disabling the 2D barcode symbologies, the counterpart of
 * Barcode1DPreferencesScreen.
 */
@Composable
fun Barcode2DPreferencesScreen(
    navController: NavController
) {
    val context = LocalContext.current
    // getInstance is called once for this composition through remember, not on every
    // recomposition.
    val preferencesManager = remember { PreferencesManager.getInstance(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        ScreenHeader(
            title = "2D Barcodes",
            onBack = { navController.popBackStack() },
            backIcon = ComposableSingletonsBarcode2DPreferencesScreenKt.backIcon
        )

        // The 80 dp bottom content padding lets the last switch scroll that far above the bottom
        // edge.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item(content = ComposableSingletonsBarcode2DPreferencesScreenKt.matrixTypesHeader)

            // The keys are the ones SyledexSetUp reads for the 2D decoders.
            item { BarcodeSwitch("QR Code", "enable_qr", preferencesManager) }
            // Each key string must match exactly the key the decoder setup reads; the label is
            // display text only.
            item { BarcodeSwitch("Micro QR", "enable_qrmicro", preferencesManager) }
            item { BarcodeSwitch("Data Matrix", "enable_datamatrix", preferencesManager) }
            item { BarcodeSwitch("PDF417", "enable_pdf417", preferencesManager) }
            item { BarcodeSwitch("MicroPDF417", "enable_micropdf417", preferencesManager) }
            item { BarcodeSwitch("Aztec", "enable_aztec", preferencesManager) }
            item { BarcodeSwitch("Aztec Compact", "enable_azteccompact", preferencesManager) }
            item { BarcodeSwitch("MaxiCode", "enable_maxicode", preferencesManager) }
            item { BarcodeSwitch("DotCode", "enable_dotcode", preferencesManager) }
        }
    }
}
