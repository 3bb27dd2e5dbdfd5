/*
 * Serializable wrapper for a list of tours; a missing list decodes as empty.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class ToursResponse(
    val tours: List<TourListEntry> = emptyList(),
)
