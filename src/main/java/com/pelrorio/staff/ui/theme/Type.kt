package com.pelrorio.staff.ui.theme

import androidx.compose.ui.text.style.LineHeightStyle

/** Centres text within its line height, without trimming space from the first or last line. */
internal val centeredLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)
