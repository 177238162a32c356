/*
 * Renders a scrolling settings screen of 1D barcode symbologies, grouped under section headings,
 * with one BarcodeSwitch row per symbology. The composable gets a single PreferencesManager and
 * hands it to every row, together with a display label and a key string. The header's back arrow
 * pops the navigation stack, so the screen's only control flow is leaving. Rows are listed in a
 * fixed order, and the section headings are plain text items placed between them.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.pelroren.mobxscan.quasar.ui.theme.MobXscanQuasarTheme
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * Screen for managing 1D barcode symbology preferences.
 * Allows users to enable/disable various 1D barcode formats.
 */
@Composable
fun Barcode1DPreferencesScreen(
    navController: NavController
) {
    val context = LocalContext.current
    // remember keeps the same manager across recompositions, so getInstance runs once per time the
    // screen enters composition rather than on every redraw; it has no key, so a later change of
    // LocalContext would not fetch a new instance.
    val preferencesManager = remember { PreferencesManager.getInstance(context) }

    // statusBarsPadding pushes the header below the system status bar, and the Column stacks the
    // header above the list that takes the rest of the height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header with back button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // popBackStack returns to whichever destination opened this screen; its Boolean result
            // is ignored, so nothing happens when there is no entry to return to.
            IconButton(onClick = { navController.popBackStack() }) {
                // This text is what screen readers announce for the otherwise unlabeled arrow
                // icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }

            Text(
                text = "1D Barcodes",
                style = MaterialTheme.typography.headlineMedium
            )
        }

        // Spacing adds up around headings. spacedBy puts 8.dp between every pair of items,
        // headings included, and each heading adds its own 8.dp of vertical padding, so the gap
        // above a heading's text is 16.dp. The 80.dp bottom content padding lets the last row
        // scroll clear of the screen's bottom edge.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Common Linear Codes
            item {
                // Headings are ordinary items rather than sticky headers, so they scroll away with
                // their rows.
                Text(
                    text = "Linear Codes",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            
            // Each switch is its own item, so the list only composes rows near the viewport. The
            // first argument is only display text. The second is the key string passed along with
            // preferencesManager, so renaming a label and renaming a key are separate changes. The
            // compiler does not check key strings against anything.
            item { BarcodeSwitch("Code 128", "enable_code128", preferencesManager) }
            item { BarcodeSwitch("Code 93", "enable_code93", preferencesManager) }
            item { BarcodeSwitch("Code 39", "enable_code39", preferencesManager) }
            item { BarcodeSwitch("Code 32", "enable_code32", preferencesManager) }
            item { BarcodeSwitch("Code 11", "enable_code11", preferencesManager) }
            item { BarcodeSwitch("Code 25", "enable_code25", preferencesManager) }

            // UPC/EAN Codes
            item {
                Text(
                    text = "UPC/EAN Codes",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            
            // Every key here follows the same enable_ prefix pattern as the linear-code rows.
            item { BarcodeSwitch("UPC-A", "enable_upca", preferencesManager) }
            item { BarcodeSwitch("UPC-E", "enable_upce", preferencesManager) }
            item { BarcodeSwitch("UPC-E1", "enable_upce1", preferencesManager) }
            item { BarcodeSwitch("EAN-13", "enable_ean13", preferencesManager) }
            item { BarcodeSwitch("EAN-8", "enable_ean8", preferencesManager) }

            // 2 of 5 Codes
            item {
                Text(
                    text = "2 of 5 Codes",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            
            item { BarcodeSwitch("Interleaved 2 of 5", "enable_interleaved25", preferencesManager) }
            item { BarcodeSwitch("ITF-14", "enable_itf14", preferencesManager) }

            // These four rows sit under the same "2 of 5 Codes" heading as the two above; the
            // blank line adds no separator or heading on screen.
            item { BarcodeSwitch("IATA 2 of 5", "enable_iata25", preferencesManager) }
            item { BarcodeSwitch("Matrix 2 of 5", "enable_matrix25", preferencesManager) }
            item { BarcodeSwitch("Datalogic 2 of 5", "enable_datalogic25", preferencesManager) }
            item { BarcodeSwitch("COOP 2 of 5", "enable_coop25", preferencesManager) }

            // GS1 Codes
            item {
                Text(
                    text = "GS1 Codes",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            
            item { BarcodeSwitch("GS1 DataBar-14", "enable_databar14", preferencesManager) }
            item { BarcodeSwitch("GS1 DataBar Limited", "enable_databarlimited", preferencesManager) }
            item { BarcodeSwitch("GS1 DataBar Expanded", "enable_databarexpanded", preferencesManager) }

            // Postal Codes
            item {
                Text(
                    text = "Postal Codes",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            
            // The "USPS Intelligent Mail" label is paired with a key that does not repeat the
            // label's wording, so search for the key string itself when tracing this setting.
            item { BarcodeSwitch("USPS Intelligent Mail", "enable_postalimb", preferencesManager) }
            item { BarcodeSwitch("POSTNET", "enable_postnet", preferencesManager) }
            item { BarcodeSwitch("PLANET", "enable_planet", preferencesManager) }
            item { BarcodeSwitch("Australian Post", "enable_australianpost", preferencesManager) }
            item { BarcodeSwitch("Royal Mail", "enable_royalmail", preferencesManager) }
            item { BarcodeSwitch("KIX", "enable_kix", preferencesManager) }
            item { BarcodeSwitch("Japanese Post", "enable_japanesepost", preferencesManager) }

            // Other Codes
            item {
                Text(
                    text = "Other Codes",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
            
            // This final group ends the list, and the 80.dp bottom padding follows its last row.
            item { BarcodeSwitch("Codabar", "enable_codabar", preferencesManager) }
            item { BarcodeSwitch("MSI", "enable_msi", preferencesManager) }
            item { BarcodeSwitch("Telepen", "enable_telepen", preferencesManager) }
        }
    }
}

/**
 * Renders the screen inside the app theme for the IDE preview pane only.
 */
@Preview(showBackground = true)
@Composable
fun Barcode1DPreferencesScreenPreview() {
    MobXscanQuasarTheme {
        // rememberNavController supplies a controller with no navigation graph, so the preview can
        // lay out the screen but has nowhere to navigate back to.
        Barcode1DPreferencesScreen(navController = rememberNavController())
    }
}
