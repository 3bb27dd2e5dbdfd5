/*
 * Serializable record of one album's counts and score; every field has a default, so absent keys
 * still decode.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class TextAlbum(
    val album: String = "",
    val title: String = "",
    val year: Int? = null,
    val elements: Long = 0,
    val words: Long = 0,
    val photos: Long = 0,
    val score: Double = 0.0,
)
