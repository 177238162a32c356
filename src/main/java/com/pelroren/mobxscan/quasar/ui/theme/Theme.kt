package com.pelroren.mobxscan.quasar.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * The app's Material theme. The stored theme choice ("System", "Light" or "Dark") picks the
 * colour scheme, and a change made through PreferencesManager.setTheme applies at once.
 */
@Composable
fun MobXscanQuasarTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val themeFlow = remember { PreferencesManager.getInstance(context).themeFlow }
    val theme by themeFlow.collectAsState()
    val darkTheme = when (theme) {
        "Light" -> false
        "Dark" -> true
        else -> isSystemInDarkTheme()
    }

    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
