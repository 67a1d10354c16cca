package com.pelrorio.staff.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta de colores de la app de staff.
 */
object Resto {
    // ── Acento cálido ─────────────────────────────
    val Primary = Color(0xFFF97316)
    val PrimaryPressed = Color(0xFFEA580C)
    val FocusRing = Color(0xFFFB923C)
    val BrandTint = Color(0xFFFFF7ED)
    val BrandTintStrong = Color(0xFFFFEDD5)

    // ── Tinta (escala de énfasis, fría/oscura) ────
    val Heading = Color(0xFF0F172A)
    val Value = Color(0xFF1E293B)
    val Ink = Color(0xFF334155)
    val Body = Color(0xFF475569)
    val Muted = Color(0xFF64748B)
    val Faint = Color(0xFF94A3B8)
    val Disabled = Color(0xFFCBD5E1)

    // ── Líneas y relleno ──────────────────────────
    val Border = Color(0xFFE2E8F0)
    val Fill = Color(0xFFF1F5F9)
    val Panel = Color(0xFFF8FAFC)
    val Surface = Color(0xFFFFFFFF)

    // ── Sistema: conexión ─────────────────────────
    val Connected = Color(0xFF16A34A)
    /** Punto del indicador de conexión. */
    val ConnectedDot = Color(0xFF22C55E)
    val ConnectedTint = Color(0xFFF0FDF4)

    // ── Sistema: degradado ────────────────────────
    val DegradedIcon = Color(0xFFB45309)
    val DegradedTint = Color(0xFFFFFBEB)
    val DegradedBorder = Color(0xFFFDE68A)
    val DegradedInk = Color(0xFF78350F)
    val DegradedInkSoft = Color(0xFF92400E)

    val Failed = Color(0xFFEF4444)

    // ── Lienzo escáner (fondo oscuro) ─────────────
    val ScannerBg = Color(0xFF0B0F18)
    /**
     * The top byte is alpha: 0xBD is 189/255, so this scrim is about 74% opaque.
     */
    val ScannerScrim = Color(0xBD080B11)
    val OnDark = Color(0xFFFFFFFF)
    /**
     * The OnDark variants are white with falling alpha: 0xE0 ≈ 88%, 0x73 ≈ 45%, 0x1F ≈ 12% and
     * 0x2E ≈ 18%. They are meant for the dark ScannerBg canvas.
     */
    val OnDarkMuted = Color(0xE0FFFFFF)
    val OnDarkFaint = Color(0x73FFFFFF)
    val OnDarkFill = Color(0x1FFFFFFF)
    val OnDarkBorder = Color(0x2EFFFFFF)
}
