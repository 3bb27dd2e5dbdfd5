/*
 * Converts between degrees and fractional slippy-map tile coordinates at zoom z, where each axis
 * has 2^z tiles; lon and lat invert xTile and yTile. For example, longitude 0 at z = 1 gives x =
 * 1.0.
 */
package de.mivano.mpd.ui.karte

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

// Slippy-Map-Projektion: Länge/Breite ↔ (gebrochene) Kachelkoordinaten bei Zoomstufe z (2^z Kacheln je Achse).
object WebMercator {
    fun xTile(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * (1 shl z)

    fun yTile(lat: Double, z: Int): Double {
        val r = Math.toRadians(lat)
        return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * (1 shl z)
    }

    fun lon(xTile: Double, z: Int): Double = xTile / (1 shl z) * 360.0 - 180.0

    fun lat(yTile: Double, z: Int): Double = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * yTile / (1 shl z)))))
}
