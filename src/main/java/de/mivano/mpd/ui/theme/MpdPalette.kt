package de.mivano.mpd.ui.theme

import androidx.compose.ui.graphics.Color

/** Farbwelt eines Themes. */
data class MpdPalette(
    val bg: Color,         // Seitenhintergrund
    val surface: Color,    // Kartenfläche
    val surfaceAlt: Color, // leicht abgesetzte Fläche
    val text: Color,
    val muted: Color,
    val border: Color,     // Kartenrahmen
    val blue: Color,       // Akzent, dunkel
    val blueMid: Color,    // Akzent mittel
    val bluePale: Color,   // Akzent hell
    val gold: Color,
    val goldLt: Color,
    val navy: Color,
    val textOnAccent: Color,
    val dark: Boolean,
)
