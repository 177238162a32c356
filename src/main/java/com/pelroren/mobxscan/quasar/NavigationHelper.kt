package com.pelroren.mobxscan.quasar

import androidx.navigation.NavHostController

/**
 * Navigation Helper für wiederverwendbare Navigations-Logik.
 */
object NavigationHelper {
    
    /**
     * Navigiert zum PDF Viewer
     */
    fun navigateToPdfViewer(navController: NavHostController) {
        // Each route string must match a destination registered in the nav graph, or navigate
        // throws an IllegalArgumentException.
        navController.navigate("pdf_viewer")
    }
    
    /**
     * Navigiert zu den General Preferences
     */
    fun navigateToGeneralPreferences(navController: NavHostController) {
        navController.navigate("general_preferences")
    }
    
    /**
     * Navigiert zu den Symbologies Preferences
     */
    fun navigateToSymbologiesPreferences(navController: NavHostController) {
        navController.navigate("symbologies")
    }
    
    /**
     * Navigiert zur About Preferences
     */
    fun navigateToAbout(navController: NavHostController) {
        navController.navigate("about")
    }
    
    /**
     * Navigiert zurück
     */
    fun navigateBack(navController: NavHostController) {
        // popBackStack returns false when nothing can be popped. The result is ignored here.
        navController.popBackStack()
    }
}
