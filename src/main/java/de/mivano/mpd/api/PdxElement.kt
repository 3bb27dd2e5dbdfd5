/*
 * Holds one element decoded with kotlinx.serialization, mapping its snake_case JSON keys onto
 * camelCase properties and deriving a display aspect ratio from the optional resolution.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent; editableFormat
 * and showElevation default to true when their key is missing, unlike locked, which defaults to
 * false.
 */
@Serializable
data class PdxElement(
    val id:         String             = "",
    val type:       String             = "",
    val file:       String?            = null,
    val text:       String?            = null,
    val style:      String?            = null,
    val source:     String?            = null,
    val label:      String?            = null,
    val title:      String?            = null,
    val url:        String?            = null,
    val note:       String?            = null,
    val locked:     Boolean            = false,
    val resolution: Resolution?        = null,
    val blurhash:   String?            = null,
    val thumbnails: Thumbnails?        = null,
    val original:   String?            = null,
    @SerialName("document_url")
    val documentUrl: String?           = null,
    @SerialName("source_album")
    val sourceAlbum: String?           = null,
    @SerialName("editable_format")
    val editableFormat: Boolean        = true,
    val pins:       List<MapPin>       = emptyList(),
    val layer:      String?            = null,
    @SerialName("type_hint")
    val typeHint:   String?            = null,
    @SerialName("map_layer")
    val mapLayer:   String?            = null,
    @SerialName("show_elevation")
    val showElevation: Boolean         = true,
    val error:      String?            = null,
) {
    // Falls back to 1.5 when the resolution is missing or not positive
    val aspectRatio: Float get() {
        val w = resolution?.width  ?: 0
        val h = resolution?.height ?: 0
        // For example, 1920 by 1080 gives about 1.78, while a null resolution turns both sides
        // into 0 and returns 1.5.
        return if (w > 0 && h > 0) w.toFloat() / h.toFloat() else 1.5f
    }
}
