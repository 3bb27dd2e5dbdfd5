/*
 * Serializable pairing of a user with its trail sources.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class TrailSourcesResponse(
    val user: String = "",
    val sources: List<TrailSource> = emptyList()
)
