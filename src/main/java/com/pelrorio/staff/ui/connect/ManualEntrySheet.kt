/*
 * Shows a bottom sheet where the user types a terminal address by hand instead of scanning it.
 * Each edit is cleaned and stored, then run through parseQrPayload with the fallback port to
 * derive a Terminal. The Connect button and the keyboard's Go action submit only when that parse
 * yields a terminal address. ManualEntrySheet owns the text and the derived terminal, while
 * AddressField is a stateless input that reports edits and Go back up. Focus is requested once
 * when the sheet first composes, so typing can start at once.
 */
package com.pelrorio.staff.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.data.QrPayload
import com.pelrorio.staff.data.Terminal
import com.pelrorio.staff.data.parseQrPayload
import com.pelrorio.staff.ui.components.PrimaryButton
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText

/**
 * Fallback path: type the PC's address by hand. Accepts an address with or without
 * a port; a typed `http://` or `https://` prefix is stripped as the user types.
 * The text goes through the same parser as the QR path.
 */
@Composable
fun ManualEntrySheet(
    fallbackPort: Int,
    onDismiss: () -> Unit,
    onSubmit: (Terminal) -> Unit,
) {
    // With skipPartiallyExpanded false, the sheet may rest in a partially expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Holds text that onValueChange has already trimmed and stripped of its scheme, not the raw
    // keystrokes.
    var input by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }

    // Parse live: the button enables the moment the text is a valid address, so the
    // user sees it working rather than finding out on submit.
    val terminal: Terminal? = remember(input) {
        val cleaned = input.trim()
        val asQr = if (cleaned.length >= 7 && ('.' in cleaned || ':' in cleaned)) cleaned else null
        (asQr?.let { parseQrPayload(it, fallbackPort) } as? QrPayload.TerminalAddress)?.terminal
    }

    // Keyed on Unit, so focus is requested once per entry into composition, not on every
    // keystroke.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Dismissing only calls onDismiss and never submits the typed text, even when it is valid.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Resto.surface,
    ) {
        // imePadding lifts the field and button above the on-screen keyboard, and
        // navigationBarsPadding keeps them clear of the system bar.
        Column(
            modifier = Modifier
                .padding(horizontal = RestoSize.screenPadding)
                .padding(bottom = 24.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Enter the address", color = Resto.heading, style = RestoText.title)
            Spacer(Modifier.height(6.dp))
            Text(
                "It is shown under the QR code on the PC, like 192.168.1.5:9342.",
                color = Resto.muted,
                style = RestoText.body,
            )

            Spacer(Modifier.height(18.dp))

            AddressField(
                value = input,
                onValueChange = { input = it.trim().removePrefix("http://").removePrefix("https://") },
                onDone = { terminal?.let(onSubmit) },
                placeholderPort = fallbackPort,
                modifier = Modifier.focusRequester(focus),
            )

            Spacer(Modifier.height(8.dp))
            // The same fallbackPort is passed to the parser above, so this hint and the parsing
            // agree.
            Text(
                "Port $fallbackPort is assumed if you leave it off.",
                color = Resto.faint,
                style = RestoText.detail,
            )

            Spacer(Modifier.height(20.dp))
            // onClick still checks for null, although enabled already blocks clicks until a
            // terminal exists.
            PrimaryButton(
                text = "Connect",
                onClick = { terminal?.let(onSubmit) },
                enabled = terminal != null,
            )
        }
    }
}

@Composable
private fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholderPort: Int,
    modifier: Modifier = Modifier,
) {
    val mono = RestoText.mono.copy(color = Resto.value, fontSize = RestoText.body.fontSize)

    // Because this is a BasicTextField, all framing comes from the modifier chain and the
    // decorationBox below. The height is tied to RestoSize.secondaryButton.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = mono,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { onDone() }),
        cursorBrush = SolidColor(Resto.primary),
        modifier = modifier
            .fillMaxWidth()
            .height(RestoSize.secondaryButton)
            .clip(RestoShape.md)
            .background(Resto.panel)
            .border(1.dp, Resto.border, RestoShape.md)
            .padding(horizontal = 16.dp),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fixed scheme, clearly not part of what the user types.
                Text("http://", color = Resto.muted, style = RestoText.mono.copy(fontSize = RestoText.body.fontSize))
                // weight(1f) gives the input all row width left after the label. The placeholder
                // and the field overlap inside this Box.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder disappears as soon as the stored value is non-empty.
                    if (value.isEmpty()) {
                        Text(
                            "192.168.1.7:$placeholderPort",
                            color = Resto.disabled,
                            style = RestoText.mono.copy(fontSize = RestoText.body.fontSize),
                        )
                    }
                    // The editable text and cursor appear only if inner() is called. Because it is
                    // called after the placeholder, it draws on top.
                    inner()
                }
            }
        },
    )
}
