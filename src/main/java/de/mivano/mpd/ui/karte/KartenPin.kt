package de.mivano.mpd.ui.karte

import androidx.compose.ui.graphics.Color
import de.mivano.mpd.ui.PinBlue

// Marker auf der Karte; [radiusDp] ist der Punktradius in dp.
data class KartenPin
(
    val lat: Double,
    val lon: Double,
    val text: String? = null,
    val farbe: Color  = PinBlue,
    val radiusDp: Float = 13f,
    val tag: Any? = null,
    val bildUrl: String? = null,
)
