package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Photo-edit operations. Every field's default is the no-op value,
 * so `PhotoEditParams()` stands for "no edit".
 */
@Serializable
data class PhotoEditParams(
    val rotation: Int = 0,
    val flip: Boolean = false,
    @SerialName("flip_v") val flipV: Boolean = false,
    val straighten: Float = 0f,
    val brightness: Int = 0,
    val contrast: Int = 0,
    val saturation: Int = 0,
    val crop: CropBox? = null,
) {
    /** True iff every op is a no-op. */
    fun isNoOp(): Boolean =
        rotation == 0 && !flip && !flipV && straighten == 0f &&
            brightness == 0 && contrast == 0 && saturation == 0 &&
            crop == null
}
