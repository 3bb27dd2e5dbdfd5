/*
 * Wraps a list of places, which decodes as empty when the places key is absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class TrailPlacesResponse(
    val places: List<TrailPlace> = emptyList(),
)
