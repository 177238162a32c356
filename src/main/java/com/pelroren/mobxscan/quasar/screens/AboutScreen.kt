/*
 * Shows the About page and two text pages inside one navigation destination: a nullable page title
 * held in remembered state chooses between AboutScreenContent and a text view. The system info and
 * log texts are read once, when their entry is tapped, and kept in pageText. They are only read
 * again after Clear log. Going back from a text page, by the header button or the system back
 * gesture, just clears the page title. Back from the About page itself goes through
 * NavigationHelper. licenseStatusText turns the stored activation into the status line.
 */
package com.pelroren.mobxscan.quasar.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelroren.mobxscan.quasar.MenuEntry
import com.pelroren.mobxscan.quasar.NavigationHelper
import com.pelroren.mobxscan.quasar.R
import com.pelroren.mobxscan.quasar.activation.ActivationInfoStatus
import com.pelroren.mobxscan.quasar.activation.ActivationService
import com.pelroren.mobxscan.quasar.utils.LogFile
import com.pelroren.mobxscan.quasar.utils.SystemInfo

/**
 * About: the app's version and licence status, the licence & warranty PDF, and two text pages,
 * the system info and the app's log, each with its own back button.
 */
@Composable
fun AboutScreen(navController: NavHostController) {
    // The cast requires that this composable is hosted by an Activity; SystemInfo and LogFile are
    // built from it and remembered, so they survive recomposition.
    val activity = LocalContext.current as Activity
    val systemInfo = remember { SystemInfo(activity) }
    val logFile = remember { LogFile(activity) }
    // null shows the About page itself; otherwise the title of the text page shown.
    var page by remember { mutableStateOf<String?>(null) }
    var pageText by remember { mutableStateOf("") }
    // Version and licence status are computed once while the screen stays composed, so a licence
    // change made meanwhile is not shown; a null version name gives the line "Version " with
    // nothing after it.
    val versionName = remember { systemInfo.getAppVersion(activity)?.versionName ?: "" }
    val licenseStatus = remember { licenseStatusText(activity) }

    // Copied to a local val so that the smart cast to a non-null String works, since page is a
    // delegated state property and Kotlin cannot smart-cast it.
    val shownPage = page
    if (shownPage == null) {
        AboutScreenContent(
            { NavigationHelper.navigateBack(navController) },
            { NavigationHelper.navigateToPdfViewer(navController) },
            {
                // The text is captured at tap time and is not read again while the System Info
                // page stays open.
                pageText = systemInfo.getSystemInfo()
                page = "System Info"
            },
            {
                // trimLogs runs before readAll, so the page shows the log as it stands after
                // trimming.
                logFile.trimLogs()
                pageText = logFile.readAll()
                page = "Log"
            },
            versionName = versionName,
            licenseStatus = licenseStatus
        )
    } else {
        // Registered only while a text page is shown, so the system back gesture closes that page
        // instead of leaving the About screen.
        BackHandler { page = null }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // Back here only returns to the About page, and it uses a different icon from the
            // About page's own header.
            ScreenHeader(
                title = shownPage,
                onBack = { page = null },
                backIcon = ComposableSingletonsAboutScreen.alternateBackIcon
            )
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                // The page title also serves as the page kind, so this check must match the title
                // set by the log callback above.
                if (shownPage == "Log") {
                    // The log is read again after clearing, so the page shows whatever remains, or
                    // "(empty)".
                    TextButton(onClick = {
                        logFile.clearLogs()
                        pageText = logFile.readAll()
                    }) { Text("Clear log") }
                }
                // Lets the user select and copy the text; an empty text is shown as "(empty)"
                // rather than as a blank page.
                SelectionContainer {
                    Text(
                        text = pageText.ifEmpty { "(empty)" },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * The About page. The four callbacks are, in order: back, open the licence & warranty PDF, show
 * the system info, show the log.
 */
@Composable
fun AboutScreenContent(
    onBack: () -> Unit,
    onOpenLicenseWarranty: () -> Unit,
    onShowSystemInfo: () -> Unit,
    onShowLog: () -> Unit,
    versionName: String = "",
    licenseStatus: String = ""
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // The only back action on this page; the three entries below each open a different view
        // through their own callbacks.
        ScreenHeader(title = "About", onBack = onBack, backIcon = ComposableSingletonsAboutScreen.topBarBackIcon)
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            Text(text = "Version $versionName", style = MaterialTheme.typography.bodyMedium)
            Text(
                text = "License: $licenseStatus",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            MenuEntry("License and Warranty", "The terms of use as PDF", onOpenLicenseWarranty)
            MenuEntry("System Info", "Android version, app version and camera support", onShowSystemInfo)
            MenuEntry("Log", "The app's recent log entries", onShowLog)
        }
    }
}

/** The stored activation's status in words, with the trial's days left. */
internal fun licenseStatusText(context: Context): String {
    // The activation is read fresh on every call. getActivationInfo already turns a trial with
    // zero days left into EXPIRED, so TRIAL here always carries at least one day.
    val activationInfo = ActivationService.getActivationInfo(context)
    return when (activationInfo.status) {
        ActivationInfoStatus.NONE -> context.getString(R.string.activation_Status_None)
        // Days are rounded up: a trial ending 36 hours from now gives trialDaysLeft (1.5 days + 1
        // day − 1 ms) / 1 day = 2, and that number is formatted into the days-left string.
        ActivationInfoStatus.TRIAL -> context.getString(R.string.activation_Status_Trial) + ", " +
            context.getString(R.string.activation_trail_days_left, activationInfo.trialDaysLeft)
        ActivationInfoStatus.FULL -> context.getString(R.string.activation_Status_Full)
        ActivationInfoStatus.EXPIRED -> context.getString(R.string.activation_Status_Expired) + ", " +
            context.getString(R.string.activation_trial_ended)
    }
}

@Preview(showBackground = true)
@Composable
fun AboutScreenContentPreview() {
    ComposableSingletonsAboutScreen.aboutScreenContentPreview()
}
