/*
 * Renders the connection entry screen: a scrolling column holds the header, a decorative scan
 * panel, the scan and manual-entry buttons, an optional notice and the TERMINALS list, and a
 * version footer is drawn over the column's bottom. Data arrives as lists and flags, and every
 * user action leaves through the callbacks. The only local state is showManual. The "Enter
 * manually" button or the manualEntryRequested flag sets it, each of which also calls
 * onManualEntryShown. Dismissing or submitting the manual-entry sheet clears it again.
 */
package com.pelrorio.staff.ui.connect

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrorio.staff.R
import com.pelrorio.staff.Notice
import com.pelrorio.staff.data.DEFAULT_PORT
import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.ui.components.CornerBrackets
import com.pelrorio.staff.ui.components.IconTile
import com.pelrorio.staff.ui.components.PrimaryButton
import com.pelrorio.staff.ui.components.RestoQrMark
import com.pelrorio.staff.ui.components.SecondaryButton
import com.pelrorio.staff.ui.components.SectionLabel
import com.pelrorio.staff.ui.components.StatusDot
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText

/**
 * First screen: the Resto mark, the QR-scan panel, "Scan QR code" / "Enter manually"
 * actions, a notice callout, the TERMINALS group and the version footer.
 */
@Composable
fun ConnectScreen(
    recents: List<Terminal>,
    discovered: List<Terminal>,
    discovering: Boolean,
    canVerify: Boolean,
    notice: Notice?,
    onScan: () -> Unit,
    onConnect: (Terminal) -> Unit,
    onForget: (Terminal) -> Unit,
    onDismissNotice: () -> Unit,
    versionName: String,
    manualEntryRequested: Boolean,
    onManualEntryShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept with remember, so it lasts only while this composable stays in composition, and it is
    // the single switch for the manual-entry sheet at the end.
    var showManual by remember { mutableStateOf(false) }
    // When manual entry is requested, open the sheet straight away and report it shown.
    LaunchedEffect(manualEntryRequested) {
        // The effect is keyed on the flag, so it runs again only when the flag changes. If the
        // caller leaves it true after the sheet is dismissed, the sheet stays closed until the
        // flag goes false and then true again.
        if (manualEntryRequested) {
            showManual = true
            onManualEntryShown()
        }
    }

    // The Box lets the footer overlap the scrolling column. The column's 56dp bottom padding
    // leaves room so the end of the scrolled content can clear the footer text.
    Box(modifier.fillMaxSize().background(Resto.surface)) {
        // verticalScroll comes before the inset padding, so the status-bar inset sits inside the
        // scrolled content and scrolls away with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = RestoSize.screenPadding)
                .padding(top = 8.dp, bottom = 56.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The product-name wordmark as a vector drawable, tinted in the brand colour.
            Icon(
                painter = painterResource(R.drawable.logo_resto),
                contentDescription = "Resto",
                modifier = Modifier.size(width = 107.dp, height = 20.dp),
                tint = Resto.primary,
            )

            Spacer(Modifier.height(26.dp))
            Text("Connect to Resto", color = Resto.heading, style = RestoText.display)
            Spacer(Modifier.height(8.dp))
            Text(
                "On the PC, open Connect Devices at the bottom of the sidebar and scan the QR code.",
                color = Resto.muted,
                style = RestoText.body,
            )

            Spacer(Modifier.height(24.dp))
            // The panel has no click handler, so scanning starts only from the button below it.
            ScanTargetPanel()
            Spacer(Modifier.height(20.dp))
            PrimaryButton("Scan QR code", onClick = onScan, leadingIcon = R.drawable.ic_scan)
            Spacer(Modifier.height(12.dp))
            // Both ways of opening the sheet call onManualEntryShown, so the caller is told about
            // a manual open too, not only about its own request.
            SecondaryButton(
                "Enter manually",
                onClick = {
                    onManualEntryShown()
                    showManual = true
                },
                leadingIcon = R.drawable.ic_keyboard,
            )

            // With no notice, neither the spacer nor the callout is composed, so no gap is left.
            if (notice != null) {
                Spacer(Modifier.height(16.dp))
                NoticeCallout(notice, onDismissNotice)
            }

            // Verified → the discovered terminals; otherwise the recents.
            val recentIds = recents.map { it.id }.toSet()
            // The choice is all-or-nothing. If canVerify is true and discovered is empty, the
            // section is hidden even when there are three recents. Long-press forget is offered
            // only for rows whose id is in recents, so every row can be forgotten when showing
            // recents, but only already-known terminals can be when showing discovered ones.
            val list = if (canVerify) discovered else recents
            if (list.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                SectionLabel("TERMINALS")
                Spacer(Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    list.forEach { t ->
                        TerminalRow(
                            terminal = t,
                            live = canVerify,
                            onClick = { onConnect(t) },
                            onLongClick = if (t.id in recentIds) ({ onForget(t) }) else null,
                        )
                    }
                }
            }
            // The searching hint shows only when the chosen list is empty. If discovering is true
            // but canVerify is false and recents has entries, the recents are shown and the hint
            // is not.
            if (discovering && list.isEmpty()) {
                Spacer(Modifier.height(24.dp))
                Text("Looking for Resto on this Wi-Fi…", color = Resto.faint, style = RestoText.caption)
            }
        }

        // Version footer, pinned to the bottom edge above the system bars.
        Text(
            "Resto Staff $versionName",
            color = Resto.faint,
            style = RestoText.caption.copy(fontSize = 11.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.systemBars)
                .fillMaxWidth()
                .padding(bottom = 26.dp),
        )
    }

    // The sheet is composed after the Box, outside the scrolling column. Its default port is the
    // first recent terminal's port, or DEFAULT_PORT when there are no recents.
    if (showManual) {
        // onSubmit clears showManual before calling onConnect, so the sheet closes whatever
        // onConnect does. onDismiss only resets the local flag and calls nothing outward.
        ManualEntrySheet(
            fallbackPort = recents.firstOrNull()?.port ?: DEFAULT_PORT,
            onDismiss = { showManual = false },
            onSubmit = { t -> showManual = false; onConnect(t) },
        )
    }
}

@Composable
private fun ScanTargetPanel(modifier: Modifier = Modifier) {
    // clip comes before background so the fill follows the rounded shape, and the border is drawn
    // with the same shape on top.
    Box(
        modifier
            .fillMaxWidth()
            .height(210.dp)
            .clip(RestoShape.xl)
            .background(Resto.panel)
            .border(1.dp, Resto.border, RestoShape.xl),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed framing box marking the capture area; the mark sits inside it so the
        // corner brackets hug the frame.
        Box(Modifier.size(172.dp), contentAlignment = Alignment.Center) {
            // The brackets fill the 172dp frame, and the centred 112dp mark leaves (172 − 112) / 2
            // = 30dp between the mark and each frame edge.
            CornerBrackets(Modifier.fillMaxSize(), armLength = 34.dp, strokeWidth = 3.dp, cornerRadius = 12.dp)
            RestoQrMark(size = 112.dp)
        }
    }
}

/** One TERMINALS row: live for verified rows, with the last-connected time otherwise.
 *  Long-press forgets the terminal when a handler is given. */
@Composable
private fun TerminalRow(
    terminal: Terminal,
    live: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // shadow is applied before clip so it is not cut off. combinedClickable sits after the border
    // and before the padding, so the whole rounded row, padding included, takes taps. When
    // onLongClick is null, the row has no long-press action.
    Row(
        modifier
            .fillMaxWidth()
            .shadow(1.dp, RestoShape.lg)
            .clip(RestoShape.lg)
            .background(Resto.surface)
            .border(1.dp, Resto.border, RestoShape.lg)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The live flag alone picks every colour in the row, switching between the brand tint for
        // verified rows and faint greys for recent ones.
        IconTile(
            icon = R.drawable.ic_monitor,
            color = if (live) Resto.primary else Resto.faint,
            bg = if (live) Resto.brandTint else Resto.fill,
        )
        // The weighted column takes the width left over, so a long name or subtitle is ellipsized
        // to one line instead of pushing the Connect button out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                terminal.displayName,
                color = if (live) Resto.heading else Resto.body,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = RestoText.rowTitle,
            )
            Spacer(Modifier.height(2.dp))
            Text(buildSubtitle(terminal, live), color = if (live) Resto.muted else Resto.faint, maxLines = 1, overflow = TextOverflow.Ellipsis, style = RestoText.caption)
        }
        if (live) StatusDot(color = Resto.connectedDot)
        // The pill triggers the same connect action as the row.
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(Resto.primary),
            shape = RestoShape.lg,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) { Text("Connect", style = RestoText.buttonPrimary, color = Color.Unspecified) }
    }
}

/**
 * Live rows show only the address. Otherwise a relative last-connected time is appended at minute
 * resolution. For example, an address with lastConnectedAt 0 yields just the address, and a past
 * timestamp yields address, " · ", then the abbreviated span.
 */
private fun buildSubtitle(terminal: Terminal, live: Boolean): String {
    if (live) return terminal.address
    // Zero or negative timestamps count as never connected and give null, so listOfNotNull drops
    // them and joinToString adds no separator.
    val last = terminal.lastConnectedAt.takeIf { it > 0 }?.let {
        DateUtils.getRelativeTimeSpanString(
            it,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE,
        ).toString()
    }
    return listOfNotNull(terminal.address, last).joinToString(" · ")
}

@Composable
private fun NoticeCallout(notice: Notice, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Only Notice.Tone.Success counts as ok. Every other tone gets the degraded colours and the
    // alert icon.
    val ok = notice.tone == Notice.Tone.Success
    Row(
        modifier
            .fillMaxWidth()
            .clip(RestoShape.xl)
            .background(if (ok) Resto.connectedTint else Resto.degradedTint)
            .border(1.dp, if (ok) Resto.connectedDot.copy(alpha = 0.35f) else Resto.degradedBorder, RestoShape.xl)
            .padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon's content description is null because the text beside it carries the message.
        // With Alignment.Top, the 1dp top padding nudges it against the first text line.
        Icon(
            painterResource(if (ok) R.drawable.ic_check else R.drawable.ic_alert_triangle),
            null,
            Modifier
                .padding(top = 1.dp)
                .size(17.dp),
            tint = if (ok) Resto.connected else Resto.degradedIcon,
        )
        // The weight lets the message wrap over several lines while the dismiss button stays fixed
        // at the row's end.
        Text(
            notice.text,
            color = if (ok) Resto.connected else Resto.degradedInk,
            style = RestoText.detail,
            modifier = Modifier.weight(1f),
        )
        // 24dp tap target around the dismiss glyph.
        Box(Modifier.size(24.dp).clip(RestoShape.pill).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            // Unlike the leading icon, this glyph has the description "Dismiss", so accessibility
            // services announce the 24dp target that holds it.
            Icon(painterResource(R.drawable.ic_x), "Dismiss", Modifier.size(14.dp), tint = if (ok) Resto.connected else Resto.degradedInkSoft)
        }
    }
}
