package dev.carapp.vpn.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared colour palette used across the app's screens.
 */
object Brand {
    /**
     * Hex values are ARGB; the leading FF keeps each colour fully opaque, so layered surfaces
     * never show through.
     */
    val bg = Color(0xFF050810)        // near-black with a navy tint
    val card = Color(0xFF111722)      // cards sit slightly lifted off bg
    val text = Color.White

    /** Muted body copy. */
    val muted = Color(0xFF8B95A7)

    /** Tertiary: separators and decorative labels. */
    val tert = Color(0xFF5B6478)

    /** Destructive action colour. */
    val danger = Color(0xFFFF6B6B)

    /** Warning/attention colour (amber). */
    val warning = Color(0xFFFFB341)

    /** Accent: teal for brand highlights. */
    val accent = Color(0.07f, 0.78f, 0.74f)
}
