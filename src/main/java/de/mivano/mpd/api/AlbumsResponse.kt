/*
 * Decodes an albums payload; a missing albums field yields an empty list.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class AlbumsResponse(
    val albums: List<AlbumSummary> = emptyList(),
)
