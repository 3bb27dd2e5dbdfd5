/*
 * Serializable holder of four Floats; missing x and y default to zero, w and h to one.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class ThumbCrop(
    val x: Float = 0f,
    val y: Float = 0f,
    val w: Float = 1f,
    val h: Float = 1f
)
