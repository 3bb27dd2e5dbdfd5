/*
 * Carries an optional latitude, longitude and whole-number altitude for serialization.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input missing any key still decodes.
 */
@Serializable
data class ExifGps(val lat: Double? = null, val lon: Double? = null, val altitude: Int? = null)
