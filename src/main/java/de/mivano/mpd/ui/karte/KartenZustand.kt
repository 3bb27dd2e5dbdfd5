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
}
