/*
 * Draws a full-screen waiting view with a spinner, a heading and an explanatory line centred on
 * the theme surface, plus a text button. The screen keeps no state; tapping the button only
 * invokes the caller's onManualEntry callback, so navigation stays with the caller.
 */
package com.pelrorio.staff.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoText

/** Shown while the restaurant is being looked for on this network. Offers a manual-entry escape hatch. */
@Composable
fun FindingRestoScreen(onManualEntry: () -> Unit) {
    // The Box fills the screen and centres its one child, so the column sits in the middle both
    // vertically and horizontally.
    Box(Modifier.fillMaxSize().background(Resto.surface), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No progress value is passed, so the indicator spins indefinitely until the screen is
            // removed.
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = Resto.primary,
                strokeWidth = 3.dp,
            )
            Text(
                "Finding Resto…",
                style = RestoText.title,
                color = Resto.heading,
            )
            // Centre alignment keeps wrapped lines centred, because the column only centres the
            // text block as a whole.
            Text(
                "Connecting to your restaurant on this network.",
                style = RestoText.body,
                color = Resto.muted,
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = onManualEntry) {
                Text("Connect manually", color = Resto.primary)
            }
        }
    }
}
