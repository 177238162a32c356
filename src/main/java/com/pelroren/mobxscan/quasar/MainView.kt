/*
 * Builds the app's entry menu as a scrollable column: the app name as heading, then six MenuEntry
 * cards, each of which hands its tap to one of MainView's navigation callbacks. MenuEntry is the
 * shared card that other menus reuse, AboutScreenContent among them. It draws only a title and a
 * description and leaves all navigation to its caller. Nothing is stored here; the only state is
 * the scroll position.
 */
package com.pelroren.mobxscan.quasar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The main menu: one entry per settings screen. Every callback defaults to doing nothing, so the
 * menu can also be shown on its own.
 */
@Composable
fun MainView(
    onNavigateToGeneral: () -> Unit = {},
    onNavigateToScanner: () -> Unit = {},
    onNavigateToSymbologies: () -> Unit = {},
    onNavigateToSetupWizard: () -> Unit = {},
    onNavigateToPreamblePostamble: () -> Unit = {},
    onNavigateToAbout: () -> Unit = {}
) {
    // Modifier order matters: statusBarsPadding comes before verticalScroll, so the content
    // scrolls below the status bar. The 16 dp padding comes after it, so it sits inside the
    // scrolled content and moves with the entries.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // The heading comes from the string resource, so it follows the app's name and
        // localisation; the entry titles below are fixed English text.
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        // Entries appear top to bottom in this order, and each passes its callback unchanged, so a
        // card whose callback was left at its default can still be tapped but does nothing.
        MenuEntry("General", "Theme", onNavigateToGeneral)
        MenuEntry("Scanner", "Speed, resolution, beep and vibration", onNavigateToScanner)
        MenuEntry("Symbologies", "Barcode types to decode", onNavigateToSymbologies)
        MenuEntry("Setup Wizard", "Permissions, keyboard and license", onNavigateToSetupWizard)
        MenuEntry("Preamble & Postamble", "Text and keys around each barcode", onNavigateToPreamblePostamble)
        MenuEntry("About", "Version, license, system info and log", onNavigateToAbout)
    }
}

/**
 * A card with a title and a one-line description that runs [onClick] when tapped; used by the
 * menus of the app.
 */
@Composable
internal fun MenuEntry(title: String, description: String, onClick: () -> Unit) {
    // Card's onClick overload makes the whole card clickable, with its ripple and click semantics,
    // not just the text inside.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
