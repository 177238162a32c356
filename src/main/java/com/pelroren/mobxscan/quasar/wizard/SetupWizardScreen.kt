/*
 * Runs a five-step first-run wizard in one composable: an index into the steps list picks which
 * body is shown, Previous and Next move the index, and Finish on the last step stores the
 * completed flag through PreferencesManager and pops the wizard. The camera step asks for the
 * CAMERA permission behind an explanatory dialog. The keyboard step opens the system input method
 * settings and picker. The license step sends activation requests through ActivationService under
 * a tag that a DisposableEffect ties to the step's time on screen. All state is held with
 * remember, so it is rebuilt when the composition is recreated, for example after rotation.
 */
package com.pelroren.mobxscan.quasar.wizard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.pelroren.mobxscan.quasar.R
import com.pelroren.mobxscan.quasar.activation.ActivateCallback
import com.pelroren.mobxscan.quasar.activation.ActivationService
import com.pelroren.mobxscan.quasar.screens.ScreenHeader
import com.pelroren.mobxscan.quasar.screens.licenseStatusText
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * The titles for the header line. Its size sets the step count, and lastIndex is the step where
 * Next becomes Finish. The when in SetupWizardScreen needs one branch for each entry; index 4
 * falls to its else branch.
 */
private val steps = listOf("Welcome", "Camera", "Keyboard", "License", "Done")

/**
 * First-run setup: camera permission, enabling and choosing the keyboard, a trial or full licence,
 * then marks the setup completed and returns to the main menu.
 */
@Composable
fun SetupWizardScreen(navController: NavController) {
    val context = LocalContext.current
    // Runs from 0 to steps.lastIndex. Previous is disabled at 0 and Next is replaced by Finish at
    // lastIndex, so steps[step] stays in range.
    var step by remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Going back here leaves the wizard without storing the completed flag.
        ScreenHeader(title = "Setup Wizard", onBack = { navController.popBackStack() })
        // For step 2 this reads "Step 3 of 5: Keyboard".
        Text(
            text = "Step ${step + 1} of ${steps.size}: ${steps[step]}",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // weight(1f) gives the step body the height left between the header and the button row,
        // and the scroll keeps long step text reachable on small screens.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A step composable is in the composition only while its step is shown. Returning to
            // it rebuilds its remembered state, and leaving the license step disposes its
            // DisposableEffect.
            when (step) {
                0 -> Text("Welcome to ${stringResource(R.string.app_name)}, the keyboard that types scanned barcodes into any text field. The next steps prepare the camera, the keyboard and the license.")
                1 -> CameraStep()
                2 -> KeyboardStep()
                3 -> LicenseStep()
                else -> Text("Setup is complete. Choose the keyboard in any text field and tap its scan button to scan a barcode.")
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Disabled on the first step, so step never goes below 0.
            OutlinedButton(onClick = { step-- }, enabled = step > 0) { Text("Previous") }
            if (step < steps.lastIndex) {
                Button(onClick = { step++ }) { Text("Next") }
            } else {
                // Finish stores the completed flag first and then pops the wizard off the back
                // stack.
                Button(onClick = {
                    PreferencesManager.getInstance(context).setSetupWizardCompleted(true)
                    navController.popBackStack()
                }) { Text("Finish") }
            }
        }
    }
}

/** Asks for the camera, which the keyboard's scanner needs, after explaining why. */
@Composable
private fun CameraStep() {
    val context = LocalContext.current
    // Read from the system once, when the step is first composed. After that only the launcher
    // result updates it, so a grant made elsewhere while the step is shown is not seen until the
    // step is composed again.
    var cameraGranted by remember { mutableStateOf(hasCameraPermission(context)) }
    var showRationale by remember { mutableStateOf(false) }
    // The launcher is registered during composition and not inside a click handler; its callback
    // receives true when the user grants the permission.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        cameraGranted = it
    }

    Text(stringResource(R.string.camera_permission_needed_message))
    if (cameraGranted) {
        Text("Camera permission granted.", color = MaterialTheme.colorScheme.primary)
    } else {
        // This button only opens the rationale dialog; the system request starts from the dialog's
        // OK button.
        Button(onClick = { showRationale = true }) { Text("Allow camera") }
    }
    // Cancel or dismissing closes the dialog without asking the system, which leaves cameraGranted
    // unchanged.
    if (showRationale) {
        AlertDialog(
            onDismissRequest = { showRationale = false },
            title = { Text(stringResource(R.string.camera_permission_needed_title)) },
            text = { Text(stringResource(R.string.camera_permission_needed_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showRationale = false
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showRationale = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

private fun hasCameraPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** Opens the system's keyboard settings to enable the keyboard, and the picker to choose it. */
@Composable
private fun KeyboardStep() {
    val context = LocalContext.current
    Text("Enable ${stringResource(R.string.app_name)} in the system's keyboard list, then choose it as the current keyboard.")
    // Opens the system list of input methods. The keyboard has to be enabled there before the
    // picker below offers it.
    Button(onClick = { context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }) {
        Text("Enable keyboard")
    }
    // showInputMethodPicker shows the system dialog for switching the current keyboard.
    Button(onClick = {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }) {
        Text("Choose keyboard")
    }
}

/** Trial or full activation through the activation server; the server's answer is shown. */
@Composable
private fun LicenseStep() {
    val context = LocalContext.current
    // Requests run under this tag and are cancelled when the step leaves the screen.
    val requestTag = remember { Any() }
    // The effect is keyed on requestTag, which remember keeps constant, so it is set up once and
    // disposed only when this step leaves the composition.
    DisposableEffect(requestTag) { ActivationRequestDisposable(requestTag) }

    // These are plain MutableState holders rather than delegated properties, so the same holders
    // can be handed to the callback objects built below.
    val isBusy = remember { mutableStateOf(false) }
    val isActivated = remember { mutableStateOf(false) }
    val isFullActivation = remember { mutableStateOf(false) }
    val messageText = remember { mutableStateOf("") }
    var activationCode by remember { mutableStateOf("") }
    // Recomputed only when isActivated changes, so an activation refreshes the shown status while
    // other recompositions reuse the cached text.
    val licenseStatus = remember(isActivated.value) { licenseStatusText(context) }

    // Both buttons use this helper. Setting isBusy disables both buttons until it is set back to
    // false, and the previous message is cleared before the request goes out under requestTag.
    fun activate(code: String, callback: ActivateCallback) {
        isBusy.value = true
        messageText.value = ""
        ActivationService.activateFromServer(context, code, callback, requestTag)
    }

    Text(stringResource(R.string.activation_internet_required))
    Text("License: $licenseStatus")
    // The trial request sends an empty code.
    Button(
        onClick = { activate("", TrialActivationCallback(isBusy, isActivated, isFullActivation, messageText)) },
        enabled = !isBusy.value
    ) { Text("Start trial") }
    OutlinedTextField(
        value = activationCode,
        onValueChange = { activationCode = it },
        label = { Text("Activation code") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // Enabled only when a non-blank code is entered; the code is trimmed, so spaces pasted around
    // it are not sent.
    Button(
        onClick = { activate(activationCode.trim(), FullActivationCallback(isBusy, isActivated, isFullActivation, messageText)) },
        enabled = !isBusy.value && activationCode.isNotBlank()
    ) { Text(stringResource(R.string.activation_start_activation)) }
    if (isBusy.value) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator()
            Text(stringResource(R.string.activation_contacting_server))
        }
    }
    // The message colour follows isActivated: primary after an activation, the error colour
    // otherwise.
    if (messageText.value.isNotEmpty()) {
        Text(
            text = messageText.value,
            color = if (isActivated.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
    }
}
