package com.pelrorio.staff.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta de colores de la app de staff.
 */
object Resto {
    // ── Acento cálido ─────────────────────────────
    val primary = Color(0xFFF97316)
    val primaryPressed = Color(0xFFEA580C)
    val focusRing = Color(0xFFFB923C)
    val brandTint = Color(0xFFFFF7ED)
    val brandTintStrong = Color(0xFFFFEDD5)

    // ── Tinta (escala de énfasis, fría/oscura) ────
    val heading = Color(0xFF0F172A)
    val value = Color(0xFF1E293B)
    val ink = Color(0xFF334155)
    val body = Color(0xFF475569)
    val muted = Color(0xFF64748B)
    val faint = Color(0xFF94A3B8)
    val disabled = Color(0xFFCBD5E1)

    // ── Líneas y relleno ──────────────────────────
    val border = Color(0xFFE2E8F0)
    val fill = Color(0xFFF1F5F9)
    val panel = Color(0xFFF8FAFC)
    val surface = Color(0xFFFFFFFF)

    // ── Sistema: conexión ─────────────────────────
    val connected = Color(0xFF16A34A)
    /** Punto del indicador de conexión. */
    val connectedDot = Color(0xFF22C55E)
    val connectedTint = Color(0xFFF0FDF4)

    // ── Sistema: degradado ────────────────────────
    val degradedIcon = Color(0xFFB45309)
    val degradedTint = Color(0xFFFFFBEB)
    val degradedBorder = Color(0xFFFDE68A)
    val degradedInk = Color(0xFF78350F)
    val degradedInkSoft = Color(0xFF92400E)

    val failed = Color(0xFFEF4444)

    // ── Lienzo escáner (fondo oscuro) ─────────────
    val scannerBg = Color(0xFF0B0F18)
    /**
     * The top byte is alpha: 0xBD is 189/255, so this scrim is about 74% opaque.
     */
    val scannerScrim = Color(0xBD080B11)
    val onDark = Color(0xFFFFFFFF)
    /**
     * The onDark variants are white with falling alpha: 0xE0 ≈ 88%, 0x73 ≈ 45%, 0x1F ≈ 12% and
     * 0x2E ≈ 18%. They are meant for the dark scannerBg canvas.
     */
    val onDarkMuted = Color(0xE0FFFFFF)
    val onDarkFaint = Color(0x73FFFFFF)
    val onDarkFill = Color(0x1FFFFFFF)
    val onDarkBorder = Color(0x2EFFFFFF)
}
