package de.mivano.mpd.ui.karte

import androidx.compose.ui.graphics.Color

// Marker auf der Karte; [radiusDp] ist der Punktradius in dp.
data class KartenPin
(
    val lat: Double,
    val lon: Double,
    val text: String? = null,
    val farbe: Color  = Color(0xFF2E75B6),
    val radiusDp: Float = 13f,
    val tag: Any? = null,
    val bildUrl: String? = null,
)
