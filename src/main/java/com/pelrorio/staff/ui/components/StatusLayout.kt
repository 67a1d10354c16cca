package com.pelrorio.staff.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.R
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText
import kotlinx.coroutines.delay

/**
 * Shared layout for full-screen status/action screens.
 *
 * Centers the icon + text block as a single group within the space above [actions], which stay
 * pinned to the bottom. Horizontally, the block is center-aligned.
 *
 * @param iconRes drawable for the icon badge. Pass null to show the loading `RingSpinner` instead.
 * @param actions bottom action buttons.
 * @param content middle slot for supplemental info (e.g. the Wi-Fi details card).
 */
@Composable
fun StatusLayout(
    iconRes: Int?,
    title: String,
    detail: String,
    actions: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The background comes before the insets padding, so the surface colour extends under the
    // system bars. The fixed 24dp/26dp padding is then added inside the insets.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Resto.surface)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = RestoSize.screenPadding)
            .padding(top = 24.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header + middle centered as one group inside the weighted Box that fills the space
        // above the bottom-pinned actions Column.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The scroll sits inside the weighted Box. If the header and content are taller than
            // the space above the actions, they scroll instead of pushing the actions off-screen.
            // If they are shorter, the Box centers them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RestoShape.pill)
                        .background(Resto.brandTint),
                    contentAlignment = Alignment.Center,
                ) {
                    if (iconRes != null) {
                        // There is no content description because the title text below carries the
                        // meaning.
                        Icon(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            tint = Resto.primary,
                            modifier = Modifier.size(32.dp),
                        )
                    } else {
                        // With a null iconRes the badge shows the spinner in the same 72dp circle,
                        // so the layout does not shift when an icon replaces it.
                        RingSpinner(
                            size = 30.dp,
                            strokeWidth = 3.dp,
                            trackColor = Resto.brandTintStrong,
                            arcColor = Resto.primary,
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))
                Text(text = title, style = RestoText.title, color = Resto.heading, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = detail,
                    style = RestoText.body,
                    color = Resto.muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )

                // Middle slot content renders inside the same centered column.
                content()
            }
        }

        // This keeps at least 20dp between the centered block and the actions, even when the block
        // fills its space.
        Spacer(Modifier.height(20.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            actions()
        }
    }
}

// AddressPill: small rounded chip for a device identifier (IP address, hostname).
@Composable
fun AddressPill(address: String, modifier: Modifier = Modifier) {
    // Clipping comes before background so the fill takes the pill shape. The padding is applied
    // last so it falls inside the fill.
    Text(
        text = address,
        style = RestoText.mono,
        color = Resto.body,
        modifier = modifier
            .clip(RestoShape.pill)
            .background(Resto.fill)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

// TextButton: a text-only full-width screen action (no fill, no border).
@Composable
fun TextButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping comes before clickable, so the press ripple stays inside the RestoShape.md corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(RestoSize.touchTarget)
            .clip(RestoShape.md)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = RestoText.buttonSecondary.copy(fontSize = RestoText.body.fontSize),
            color = Resto.muted,
        )
    }
}

// WifiDetailsCard: Network + Password rows inside a rounded bordered panel. The password row is
// copyable — tapping the copy icon writes it to the clipboard and the icon flips to a check for
// ~1.5s. Open networks show "None, open network" with no copy icon (nothing to copy).
@Composable
fun WifiDetailsCard(ssid: String, password: String?, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RestoShape.xl)
            .background(Resto.panel)
            .border(width = 1.dp, color = Resto.border, shape = RestoShape.xl)
            // 16dp leading pushes the "Network"/"Password" labels clear of the rounded corner;
            // 6dp trailing keeps the copy button near the right edge (it carries its own
            // touch-target padding).
            .padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
    ) {
        DetailRow("Network", ssid, copyable = false)
        // A null password shows the placeholder text with no copy button, so the placeholder is
        // never copied.
        DetailRow("Password", password ?: "None, open network", copyable = password != null)
    }
}

@Composable
private fun DetailRow(label: String, value: String, copyable: Boolean) {
    val clipboard = LocalClipboardManager.current
    // Each row keeps its own copied flag.
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so the 1500 ms timer starts only when copied turns true. Another tap while
    // it is already true does not restart it, because the key is unchanged. If the row leaves
    // composition, the effect is cancelled.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500L)
            copied = false
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(RestoSize.touchTarget),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = RestoText.detail, color = Resto.muted)
        Spacer(Modifier.width(12.dp))
        // The weight gives the value all the width left after the label and the trailing button or
        // spacer. Long values are cut to one line with an ellipsis, right-aligned.
        Text(
            text = value,
            style = RestoText.mono,
            color = Resto.value,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        if (copyable) {
            Box(
                modifier = Modifier
                    .size(RestoSize.touchTarget)
                    .clip(RestoShape.pill)
                    .clickable {
                        // The clipboard is written before the icon flips, so "Copied" only appears
                        // once setText has been called.
                        clipboard.setText(AnnotatedString(value))
                        copied = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(if (copied) R.drawable.ic_check else R.drawable.ic_copy),
                    contentDescription = if (copied) "Copied" else "Copy password",
                    tint = if (copied) Resto.connected else Resto.muted,
                    modifier = Modifier.size(18.dp),
                )
            }
        } else {
            // Rows without a copy button get this spacer. Added to the card's 6dp end padding it
            // makes 16dp, which matches the 16dp leading inset.
            Spacer(Modifier.width(10.dp))
        }
    }
}
