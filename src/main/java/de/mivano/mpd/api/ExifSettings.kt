/*
 * Carries optional focal length, aperture, shutter speed and ISO values; the first three stay
 * strings, so their text is kept unparsed.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys, and null defaults make every key optional.
 */
@Serializable
data class ExifSettings(
    @SerialName("focal_length") val focalLength: String? = null,
    val aperture: String? = null,
    @SerialName("shutter_speed") val shutterSpeed: String? = null,
    val iso: Int? = null
)
