package de.mivano.mpd.ui.karte

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Kartenausschnitt: Mitte und Zoomstufe, als Compose-Zustand, damit die Karte neu zeichnet.
class KartenZustand(lat: Double, lon: Double, zoom: Int) {
    var lat by mutableStateOf(lat)
        private set
    var lon by mutableStateOf(lon)
        private set
    var zoom by mutableStateOf(zoom)
        private set

    /** Setzt die Mitte und, falls angegeben, die Zoomstufe. */
    fun setze(lat: Double, lon: Double, zoom: Int = this.zoom) {
        this.lat = lat
        this.lon = lon
        this.zoom = zoom
    }

    companion object {
        /** Ausschnitt, der alle [punkte] in eine Fläche von etwa [breitePx] × [hoehePx] fasst (höchstens Zoom 16). */
        fun umfassend(punkte: List<GeoPunkt>, breitePx: Int = 640, hoehePx: Int = 300): KartenZustand {
            val lat0 = punkte.minOf { it.lat }; val lat1 = punkte.maxOf { it.lat }
            val lon0 = punkte.minOf { it.lon }; val lon1 = punkte.maxOf { it.lon }
            val z = (16 downTo 1).firstOrNull { z ->
                (WebMercator.xTile(lon1, z) - WebMercator.xTile(lon0, z)) * 256 <= breitePx &&
                    (WebMercator.yTile(lat0, z) - WebMercator.yTile(lat1, z)) * 256 <= hoehePx
            } ?: 1
            return KartenZustand((lat0 + lat1) / 2, (lon0 + lon1) / 2, z)
        }
    }
}
