/*
 * Holds one search hit decoded through kotlinx.serialization, mapping the snake_case keys to
 * camelCase properties.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that omits any key still decodes, taking the default or
 * null instead of failing.
 */
@Serializable
data class SearchResult(
    val type: String = "",
    val space: String = "",
    val album: String = "",
    @SerialName("album_title") val albumTitle: String = "",
    val year: Int? = null,
    val text: String = "",
    val snippet: String = "",
    val score: Double = 0.0,
    @SerialName("context_photo") val contextPhoto: String? = null,
    val thumbnail: String? = null,
    @SerialName("element_id") val elementId: String? = null,
    val style: String? = null
)
