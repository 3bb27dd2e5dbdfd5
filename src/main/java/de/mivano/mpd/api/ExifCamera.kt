/*
 * Serializable holder for camera make and model, both optional.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Null defaults let input missing either key still deserialize.
 */
@Serializable
data class ExifCamera(
    val make: String? = null,
    val model: String? = null,
)
