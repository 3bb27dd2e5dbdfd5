/*
 * Serializable file record: filename is required, while thumbnail and caption may be absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class AlbumFileEntry(
    val filename: String,
    val thumbnail: String = "",
    val caption: String = "",
)
