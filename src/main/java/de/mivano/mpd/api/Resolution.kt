package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Image dimensions (width/height).
 */
@Serializable
data class Resolution(
    val width: Int = 0,
    val height: Int = 0,
)
