/*
 * Holds the fixed content pieces of the 2D barcode preferences screen, a back-arrow icon and one
 * bold list header, as object vals so each lambda is created once and reused.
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

// Shared composable lambdas used by Barcode2DPreferencesScreen: back icon and section header.
internal object ComposableSingletonsBarcode2DPreferencesScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The LazyItemScope receiver makes this usable directly as a lazy list item's content. Bold
     * overrides titleMedium's own weight, and the 8dp vertical padding separates the header from
     * neighbouring rows.
     */
    internal val matrixTypesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Matrix/2D Barcode Types",
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
