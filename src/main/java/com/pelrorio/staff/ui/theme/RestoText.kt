/*
 * Text styles for the app. All use the system default family except mono, and all share the same
 * centeredLineHeight setting. Sizes step down from display at 26 sp to sectionLabel at 11 sp, and
 * weight marks emphasis.
 */
package com.pelrorio.staff.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Estilos tipográficos. Familia del sistema; `mono` usa la monoespaciada.
 */
object RestoText {
    /**
     * The -0.52 sp letter spacing is 2 percent of the 26 sp size, which tightens the large
     * heading.
     */
    val display = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 26.sp,
        letterSpacing = (-0.52).sp,
        lineHeight = 32.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * The -0.33 sp tracking is 1.5 percent of the 22 sp size.
     */
    val title = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        letterSpacing = (-0.33).sp,
        lineHeight = 28.sp,
        lineHeightStyle = centeredLineHeight
    )
    val screenTitle = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * 14.5 sp sits between body (14 sp) and screenTitle (16 sp).
     */
    val rowTitle = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.5.sp,
        lineHeight = 20.sp,
        lineHeightStyle = centeredLineHeight
    )
    val body = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * At 12.5 sp this sits between body and caption. mono reuses these metrics.
     */
    val detail = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * The smallest regular-weight style, at 12 sp on a 17 sp line.
     */
    val caption = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * Same size and line height as detail (12.5/18 sp). Only the family and weight differ.
     */
    val mono = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * The positive 0.88 sp tracking is 8 percent of 11 sp and spreads out this small label text.
     */
    val sectionLabel = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 0.88.sp,
        lineHeight = 14.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * The same 16 sp size as screenTitle, but on a tighter 20 sp line.
     */
    val buttonPrimary = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        lineHeightStyle = centeredLineHeight
    )
    /**
     * Medium weight and 15 sp keep secondary buttons lighter than buttonPrimary.
     */
    val buttonSecondary = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        lineHeightStyle = centeredLineHeight
    )
}
