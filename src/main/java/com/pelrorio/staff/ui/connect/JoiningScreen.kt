/*
 * Shows the progress or the failure of joining a Wi-Fi network, depending on the JoinState. A
 * Working state shows the SSID, the state's label and a Cancel button. A Failed state shows the
 * failure's title and detail, can show the network details, and orders its buttons by the
 * suggested fix. The caller owns the state and gets every action through the onRetry, onFix and
 * onCancel callbacks, while fixLabel turns each fix into button text.
 */
package com.pelrorio.staff.ui.connect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.JoinFix
import com.pelrorio.staff.JoinState
import com.pelrorio.staff.R
import com.pelrorio.staff.data.WifiCredentials
import com.pelrorio.staff.ui.components.PrimaryButton
import com.pelrorio.staff.ui.components.SecondaryButton
import com.pelrorio.staff.ui.components.StatusLayout
import com.pelrorio.staff.ui.components.TextButton
import com.pelrorio.staff.ui.components.WifiDetailsCard

/** Joining the network: shows progress while working, or the failure with its fix and retry actions. */
@Composable
fun JoiningScreen(
    wifi: WifiCredentials,
    state: JoinState,
    onRetry: () -> Unit,
    onFix: (JoinFix) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when is used as a statement, so a JoinState that matches neither branch renders nothing.
    when (state) {
        is JoinState.Working -> StatusLayout(
            null,
            "Joining " + wifi.ssid,
            state.label,
            modifier = modifier,
            actions = {
                SecondaryButton("Cancel", onCancel)
            },
        )

        is JoinState.Failed -> StatusLayout(
            R.drawable.ic_wifi_off,
            state.title,
            state.detail,
            modifier = modifier,
            content = {
                if (state.showsWifi) {
                    // The spacing is added only together with the card, so failures without Wi-Fi
                    // details get no extra gap.
                    Spacer(Modifier.height(22.dp))
                    WifiDetailsCard(
                        ssid = wifi.ssid,
                        // Open networks have no password to show.
                        password = wifi.password.takeUnless { wifi.isOpen },
                    )
                }
            },
            actions = {
                val fix = state.fix
                if (fix == JoinFix.TurnOnWifi) {
                    // With Wi-Fi off, the fix is the primary action and retrying the secondary one.
                    PrimaryButton(
                        text = fixLabel(fix),
                        onClick = remember(onFix, fix) { { onFix(fix) } },
                        leadingIcon = R.drawable.ic_wifi,
                    )
                    SecondaryButton("Try again", onRetry, leadingIcon = R.drawable.ic_refresh)
                } else {
                    // For any other fix, or no fix, retrying is the main action and the fix
                    // follows it; for example, OpenWifiSettings gives Try again, then Open Wi-Fi
                    // settings, then Cancel.
                    PrimaryButton("Try again", onRetry, leadingIcon = R.drawable.ic_refresh)
                    if (fix != null) {
                        SecondaryButton(
                            text = fixLabel(fix),
                            onClick = remember(onFix, fix) { { onFix(fix) } },
                            leadingIcon = R.drawable.ic_wifi,
                        )
                    }
                }
                TextButton("Cancel", onCancel)
            },
        )
    }
}

/**
 * The when is an expression with no else branch, so every JoinFix value needs a label here, and
 * adding a fix without one fails to compile.
 */
private fun fixLabel(fix: JoinFix): String = when (fix) {
    JoinFix.TurnOnWifi -> "Turn on Wi-Fi"
    JoinFix.OpenWifiSettings -> "Open Wi-Fi settings"
    JoinFix.AddNetworkViaSystem -> "Join in Wi-Fi settings"
}
