/*
 * Edits five scanner settings, each held in its own remembered state seeded once from
 * PreferencesManager. Every change updates the local state first, so the control redraws at once,
 * and then writes the value through the matching setter. The initial values are read only when the
 * screen enters composition, so changes made elsewhere while it is shown do not appear here.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * Scanner settings read by SyledexSetUp and SystemKeyboard: scanning speed, camera resolution,
 * closing the scanner after a decode, beep and vibration on success.
 */
@Composable
fun ScannerPreferencesScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager.getInstance(context) }

    // Each value is read once; nothing reads the preferences again while the screen stays
    // composed.
    var scanningSpeed by remember { mutableStateOf(preferencesManager.getScanningSpeed()) }
    var resolution by remember { mutableStateOf(preferencesManager.getSyledexResolution()) }
    var closeOnDecode by remember { mutableStateOf(preferencesManager.getCloseOnDecode()) }
    var beepOnSuccess by remember { mutableStateOf(preferencesManager.getBeepOnSuccess()) }
    var vibrateOnSuccess by remember { mutableStateOf(preferencesManager.getVibrateOnSuccess()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // No icon is passed, so ScreenHeader's default back arrow is used.
        ScreenHeader(title = "Scanner", onBack = { navController.popBackStack() })
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // The values are the names SyledexSetUp matches.
            PreferenceDropdown(
                label = "Scanning speed",
                options = listOf("Normal" to "Normal", "Rigorous" to "Rigorous", "Fast" to "Fast", "Slow" to "Slow"),
                selected = scanningSpeed,
                onSelect = {
                    scanningSpeed = it
                    preferencesManager.setScanningSpeed(it)
                }
            )
            // Here labels differ from stored values: choosing "Full HD" stores "FHD", and the
            // field maps "FHD" back to "Full HD" for display.
            PreferenceDropdown(
                label = "Resolution",
                options = listOf("HD" to "HD", "Full HD" to "FHD"),
                selected = resolution,
                onSelect = {
                    resolution = it
                    preferencesManager.setSyledexResolution(it)
                }
            )
            // Each switch row, like the dropdowns, writes the local state before calling the
            // setter, so the switch flips even before the value is stored.
            PreferenceSwitch("Close scanner after decode", closeOnDecode) {
                closeOnDecode = it
                preferencesManager.setCloseOnDecode(it)
            }
            PreferenceSwitch("Beep on success", beepOnSuccess) {
                beepOnSuccess = it
                preferencesManager.setBeepOnSuccess(it)
            }
            PreferenceSwitch("Vibrate on success", vibrateOnSuccess) {
                vibrateOnSuccess = it
                preferencesManager.setVibrateOnSuccess(it)
            }
        }
    }
}
