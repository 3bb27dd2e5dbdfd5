/*
 * Serializable album payload; missing JSON keys decode to defaults, with read_only falling back to
 * true.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumContent(
    val meta: AlbumMeta = AlbumMeta(),
    val elements: List<PdxElement> = emptyList(),
    @SerialName("read_only") val readOnly: Boolean = true
)
