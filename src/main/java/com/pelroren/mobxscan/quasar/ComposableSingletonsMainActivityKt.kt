package com.pelroren.mobxscan.quasar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.rememberNavController
import com.pelroren.mobxscan.quasar.ui.theme.MobXscanQuasarTheme
import com.pelroren.mobxscan.quasar.utils.PreferencesManager
import kotlinx.coroutines.flow.first

@Suppress("unused")
object ComposableSingletonsMainActivityKt {
    //closure used to implement lambdas statically

    // Lambda 1: Setup und Navigation
    @JvmField
    val navigationWithSetupCheck: @Composable () -> Unit = @Composable {
        val navController = rememberNavController()
        val context = LocalContext.current
        
        // Prüfe ob Setup-Wizard benötigt wird
        val checkSetup = remember(context, navController) {
            // Remembered per context and navController, so the same suspend block is reused across
            // recompositions.
            suspend {
                val preferencesManager = PreferencesManager.getInstance(context)
                navController.currentBackStackEntryFlow.first()
                if (!preferencesManager.isSetupWizardCompleted()) {
                    navController.navigate("setup_wizard") { launchSingleTop = true }
                }
            }
        }
        
        // The Unit key runs the check only once while this content stays composed. The NavHost
        // inside the Scaffold is composed only when the Scaffold lays out, which may come after
        // this effect starts, so the check waits for the graph's first entry before navigating.
        LaunchedEffect(Unit) {
            checkSetup()
        }
        
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            AppNavigation(
                navController = navController,
                modifier = Modifier.padding(innerPadding)
            )
        }
    }

    // Lambda 2: Theme-Wrapper
    @JvmField
    val themedContent: @Composable () -> Unit = @Composable {
        MobXscanQuasarTheme {
            // The setup check and navigation are drawn inside the app theme.
            navigationWithSetupCheck() // → wiederverwendet
        }
    }

    @JvmField
    val mainViewContent: @Composable () -> Unit = @Composable {
        MainView()
    }
}
