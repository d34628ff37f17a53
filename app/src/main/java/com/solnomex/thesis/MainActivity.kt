/*
 * Sets up the app's only activity so it draws edge to edge with dark status-bar icons, then hands
 * the whole screen to the PassVaultRoot composable.
 */
package com.solnomex.thesis

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The insets-controller call below runs after this one, so its dark-icon setting replaces
        // whatever status-bar icon style this call chose.
        enableEdgeToEdge()
        // Dark status-bar icons
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true
        setContent { PassVaultRoot() }
    }
}
