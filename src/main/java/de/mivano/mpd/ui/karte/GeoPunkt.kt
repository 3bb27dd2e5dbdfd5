/*
 * Holds one geographic coordinate as latitude and longitude in Double.
 */
package de.mivano.mpd.ui.karte

data class GeoPunkt( val lat: Double, val lon: Double )
