/*
 * Shows a single Theme dropdown. Its selected value is collected from
 * PreferencesManager.themeFlow, so the field follows whatever the flow holds rather than local
 * state. A pick goes to setTheme, and the field shows the new theme once the flow carries it.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * General settings: the app theme. The choice goes through setTheme, so the theme changes at once.
 */
@Composable
fun GeneralPreferencesScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager.getInstance(context) }
    // collectAsState with no initial value works on a StateFlow and starts from its current value,
    // so the field has a value on the first frame.
    val theme by preferencesManager.themeFlow.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        ScreenHeader(
            title = "General",
            onBack = { navController.popBackStack() },
            backIcon = ComposableSingletonsGeneralPreferencesScreenKt.backIcon
        )
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Labels and stored values are identical here; a stored value that is not in the list
            // is shown as it is.
            PreferenceDropdown(
                label = "Theme",
                options = listOf("System" to "System", "Light" to "Light", "Dark" to "Dark"),
                selected = theme,
                onSelect = { preferencesManager.setTheme(it) }
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GeneralPreferencesScreenPreview() {
    ComposableSingletonsGeneralPreferencesScreenKt.screenPreview()
}
