/*
 * Hosts the app's Compose UI: after edge-to-edge setup it sets the shared themedContent lambda,
 * which wraps navigation and the setup-wizard check in the app theme.
 */
package com.pelroren.mobxscan.quasar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsMainActivityKt.themedContent)
    }
}
