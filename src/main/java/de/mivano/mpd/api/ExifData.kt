/*
 * Holds image metadata (time, camera, lens, settings, GPS location, description) and an optional
 * error string, with every field nullable.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * The null defaults let the generated serializer decode input that leaves out any of these keys.
 */
@Serializable
data class ExifData(
    val datetime: String? = null,
    val camera: ExifCamera? = null,
    val lens: String? = null,
    val settings: ExifSettings? = null,
    val gps: ExifGps? = null,
    val description: String? = null,
    val error: String? = null,
)
