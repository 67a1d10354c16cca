package com.pelrorio.staff.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Resto staff: a light color scheme built from the shared Resto tokens. Slots that aren't set keep
 *  Material's defaults. */
private val RestoColorScheme: ColorScheme = lightColorScheme(
    primary = Resto.primary,
    onPrimary = Color.White,
    primaryContainer = Resto.brandTint,
    onPrimaryContainer = Resto.heading,
    secondary = Resto.muted,
    onSecondary = Color.White,
    background = Resto.surface,
    onBackground = Resto.heading,
    surface = Resto.surface,
    onSurface = Resto.heading,
    surfaceVariant = Resto.fill,
    onSurfaceVariant = Resto.body,
    error = Resto.failed,
    outline = Resto.border,
    outlineVariant = Resto.border,
)

/** Maps the shared Resto type roles onto Material slots so stock components that read the theme
 *  pick them up; slots that aren't set fall back to Material's own styles. */
private val RestoTypography = Typography(
    displaySmall = RestoText.display,
    headlineSmall = RestoText.title,
    titleMedium = RestoText.screenTitle,
    titleSmall = RestoText.rowTitle,
    bodyLarge = RestoText.body,
    bodyMedium = RestoText.detail,
    bodySmall = RestoText.caption,
    labelLarge = RestoText.buttonSecondary,
    labelSmall = RestoText.sectionLabel,
)

/**
 * Always applies the light scheme and Resto type. Nothing here reads the system dark-mode setting,
 * so screens keep the same colours either way, and everything inside content reads these values
 * through MaterialTheme.
 */
@Composable
fun RestoStaffTheme(content: @Composable () -> Unit) {
    // Shapes aren't passed, so components keep Material's default shapes. Only the colour and type
    // slots set above change.
    MaterialTheme(colorScheme = RestoColorScheme, typography = RestoTypography, content = content)
}
