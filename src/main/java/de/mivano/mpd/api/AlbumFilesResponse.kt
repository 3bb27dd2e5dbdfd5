/*
 * Serializable list of album file entries, defaulting to empty when absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class AlbumFilesResponse(
    val files: List<AlbumFileEntry> = emptyList()
)
