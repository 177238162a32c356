/*
 * Builds the app's Compose navigation graph, which maps route strings to screen composables and
 * starts at MAIN. MainView gets callbacks that push routes onto the shared controller. Every other
 * screen receives that same NavHostController, so it can navigate on its own. Routes mix
 * NavigationRoutes constants and string literals. Any string passed to navigate must exactly match
 * a route registered here, or navigate throws at runtime.
 */
package com.pelroren.mobxscan.quasar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.pelroren.mobxscan.quasar.screens.AboutScreen
import com.pelroren.mobxscan.quasar.screens.Barcode1DPreferencesScreen
import com.pelroren.mobxscan.quasar.screens.Barcode2DPreferencesScreen
import com.pelroren.mobxscan.quasar.screens.GeneralPreferencesScreen
import com.pelroren.mobxscan.quasar.screens.PdfViewerScreen
import com.pelroren.mobxscan.quasar.screens.PreamblePostambleScreen
import com.pelroren.mobxscan.quasar.screens.ScannerPreferencesScreen
import com.pelroren.mobxscan.quasar.screens.SymbologiesPreferencesScreen
import com.pelroren.mobxscan.quasar.wizard.SetupWizardScreen

/**
 * Main navigation graph
 */
@Composable
fun AppNavigation(
    navController: NavHostController,
    modifier: Modifier
) {
    // Screens get this same controller, so their navigation calls act on this graph's back stack.
    NavHost(
        navController = navController,
        startDestination = NavigationRoutes.MAIN
    ) {
        // This is the start destination, so each callback pushes onto it and Back returns here.
        composable(NavigationRoutes.MAIN) {
            MainView(
                onNavigateToGeneral = { navController.navigate("general") },
                onNavigateToScanner = { navController.navigate("scanner") },
                onNavigateToSymbologies = { navController.navigate(NavigationRoutes.SYMBOLOGIES_PREFERENCES) },
                onNavigateToSetupWizard = { navController.navigate("setup_wizard") },
                onNavigateToPreamblePostamble = { navController.navigate(NavigationRoutes.PREAMBLE_POSTAMBLE) },
                onNavigateToAbout = { navController.navigate(NavigationRoutes.ABOUT) }
            )
        }

        composable(NavigationRoutes.GENERAL_PREFERENCES) {
            GeneralPreferencesScreen(navController = navController)
        }

        // MainView's general callback uses this literal route. The same screen is also reachable
        // under GENERAL_PREFERENCES.
        composable("general") {
            GeneralPreferencesScreen(navController = navController)
        }

        composable("scanner") {
            ScannerPreferencesScreen(navController = navController)
        }

        composable(NavigationRoutes.PREAMBLE_POSTAMBLE) {
            PreamblePostambleScreen(navController = navController)
        }

        composable(NavigationRoutes.SYMBOLOGIES_PREFERENCES) {
            SymbologiesPreferencesScreen(navController = navController)
        }

        composable("setup_wizard") {
            SetupWizardScreen(navController = navController)
        }

        composable(NavigationRoutes.ABOUT) {
            AboutScreen(navController = navController)
        }

        composable(NavigationRoutes.ABOUT) {
            AboutScreen(navController = navController)
        }

        // MainView has no callback for this route or barcode2d, so reaching them requires
        // navigating with these exact literal strings.
        composable("barcode1d") {
            Barcode1DPreferencesScreen(navController = navController)
        }

        composable("barcode2d") {
            Barcode2DPreferencesScreen(navController = navController)
        }

        // The asset name and title are fixed, so this route always shows that one PDF.
        composable(NavigationRoutes.PDF_VIEWER) {
            PdfViewerScreen(
                navController = navController,
                assetFileName = "LicenseWarranty.pdf",
                title = "License and Warranty"
            )
        }
    }
}
