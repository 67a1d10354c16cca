/*
 * Draws the error state for a terminal whose address could not be reached, by filling a
 * StatusLayout with three pieces: action buttons, the terminal's address, and an optional Wi-Fi
 * tip. The retry and rescan callbacks go straight to the buttons. A single saved flag chooses
 * between the "Still not working?" link and the tip text.
 */
package com.pelrorio.staff.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.R
import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.ui.components.AddressPill
import com.pelrorio.staff.ui.components.PrimaryButton
import com.pelrorio.staff.ui.components.SecondaryButton
import com.pelrorio.staff.ui.components.StatusLayout
import com.pelrorio.staff.ui.components.TextButton
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoText

/**
 * Shown when the PC at the terminal's address can't be reached. Offers a retry,
 * a fresh QR scan and, on request, a tip about Wi-Fi routers that block phones.
 */
@Composable
fun UnreachableScreen(
    terminal: Terminal,
    reason: String,
    onRetry: () -> Unit,
    onScanAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the flag across configuration changes such as rotation, so an opened
    // tip stays open. Nothing here sets it back to false.
    var showWifiTip by rememberSaveable { mutableStateOf(false) }

    StatusLayout(
        iconRes = R.drawable.ic_wifi_off,
        title = "Can't reach the PC",
        detail = reason,
        actions = {
            PrimaryButton(
                text = "Try again",
                onClick = onRetry,
                leadingIcon = R.drawable.ic_refresh,
            )
            SecondaryButton(
                text = "Scan QR code again",
                onClick = onScanAgain,
                leadingIcon = R.drawable.ic_scan,
            )
            if (!showWifiTip) {
                // The link and the tip are mutually exclusive. One tap sets the flag, and the next
                // recomposition both removes this link and shows the tip below the address.
                TextButton(
                    label = "Still not working?",
                    onClick = { showWifiTip = true },
                )
            }
        },
        modifier = modifier,
    ) {
        Spacer(Modifier.height(18.dp))
        AddressPill(address = terminal.address)

        // The tip is part of the body content, so it appears under the address pill instead of
        // among the action buttons.
        if (showWifiTip) {
            Spacer(Modifier.height(20.dp))
            // The text is one paragraph built as an annotated string. The two SpanStyle colors
            // override the color = Resto.body passed to Text, so only those two phrases use the
            // heading color.
            Text(
                text = buildAnnotatedString {
                    append(
                        "Some Wi-Fi routers stop phones from reaching the PC. On the PC, open ",
                    )
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = Resto.heading)) {
                        append("Connect Devices")
                    }
                    append(", turn on ")
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = Resto.heading)) {
                        append("Resto WiFi")
                    }
                    append(" and scan the new QR code.")
                },
                color = Resto.body,
                style = RestoText.detail,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RestoShape.xl)
                    .background(Resto.panel)
                    .border(1.dp, Resto.border, RestoShape.xl)
                    .padding(14.dp),
            )
        }
    }
}
