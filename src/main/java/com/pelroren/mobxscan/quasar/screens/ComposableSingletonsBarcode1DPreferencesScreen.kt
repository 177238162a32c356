/*
 * Holds the fixed content pieces that the 1D barcode preferences screen draws: a back-arrow icon,
 * six bold section titles for lazy list items, and an entry that builds the whole screen. Each
 * piece is a val in an object, so it is built once and the same lambda instance is returned on
 * every access.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController

// Shared composable lambdas used by Barcode1DPreferencesScreen: back icon, section headers and preview.
internal object ComposableSingletonsBarcode1DPreferencesScreenKt {
    /**
     * The auto-mirrored arrow points the other way in right-to-left layouts, and accessibility
     * services read "Back" aloud for it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as a lazy list item's
     * content. The explicit Bold weight overrides the weight that titleMedium carries, and the
     * padding adds 8dp above and below the text.
     */
    internal val codeFamilyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Code Family",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val upcEanFamilyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "UPC/EAN Family",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val twoOfFiveFamilyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "2 of 5 Family",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val gs1DataBarFamilyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "GS1 DataBar Family",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val postalBarcodesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Postal Barcodes",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Each header repeats its own Text call with the same styling, so restyling one header leaves
     * the others unchanged.
     */
    internal val otherHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Other",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Builds the full screen with a navigation controller that is remembered across recompositions
     * of this lambda, so no caller has to supply one.
     */
    internal val screenPreview: @Composable () -> Unit = {
        Barcode1DPreferencesScreen(rememberNavController())
    }
}
