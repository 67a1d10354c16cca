package com.pelrorio.staff.ui.theme

import androidx.compose.ui.unit.dp

/** Dimensiones base de layout, en dp. */
object RestoSize {
    /**
     * Button heights step down by 4 dp from primary to compact.
     */
    val primaryButton = 56.dp
    val secondaryButton = 52.dp
    val compactButton = 48.dp
    val touchTarget = 44.dp
    val screenPadding = 24.dp
}
