/*
 * Describes one photo entry decoded by kotlinx.serialization, where any missing key falls back to
 * its default.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only time can be null, and the JSON key thumbnail_url fills thumbnailUrl.
 */
@Serializable
data class MemoryPhoto(
    val filename: String = "",
    val album: String = "",
    @SerialName("thumbnail_url")
    val thumbnailUrl: String = "",
    val location: String = "",
    val time: String? = null,
)
