/*
 * Route strings for the navigation graph, compared as plain strings, so renaming a value changes
 * which registered destination it reaches.
 */
package com.pelroren.mobxscan.quasar

object NavigationRoutes {
    const val MAIN = "main"
    const val GENERAL_PREFERENCES = "general_preferences"
    const val PREFERENCES = "preferences"
    const val PREAMBLE_POSTAMBLE = "preamble_postamble"
    const val SYMBOLOGIES_PREFERENCES = "symbologies"
    const val ABOUT = "about"
    const val PDF_VIEWER = "pdf_viewer"
    const val SCAN_HISTORY = "scan_history"
    const val SCAN_RESULT = "scan_result"
}
