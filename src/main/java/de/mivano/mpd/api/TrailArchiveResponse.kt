/*
 * Serializable record of a user's archive files and their byte count.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field is absent.
 */
@Serializable
data class TrailArchiveResponse(
    val user: String = "",
    val files: List<TrailArchiveFile> = emptyList(),
    val bytes: Long = 0
)
