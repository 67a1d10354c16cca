/*
 * Starts the app's single Compose screen: draws edge to edge, then renders App inside
 * RestoStaffTheme.
 */
package com.pelrorio.staff

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.pelrorio.staff.ui.theme.RestoStaffTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RestoStaffTheme { App() }
        }
    }
}
