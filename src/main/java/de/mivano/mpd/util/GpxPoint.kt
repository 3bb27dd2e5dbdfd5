/*
 * Holds one GPX point: coordinates, optional elevation, raw time text.
 */
package de.mivano.mpd.util

data class GpxPoint(val lat: Double, val lon: Double, val ele: Double?, val time: String?)
