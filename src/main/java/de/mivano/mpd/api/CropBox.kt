/*
 * Serializable box of four Float fields x, y, w and h, each required when decoding because none
 * has a default.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class CropBox(val x: Float, val y: Float, val w: Float, val h: Float)
