package de.mivano.mpd.ui.karte

import androidx.compose.ui.graphics.Color

// Linie auf der Karte.
data class KartenLinie( val punkte: List<GeoPunkt>, val farbe: Color, val breiteDp: Float )
