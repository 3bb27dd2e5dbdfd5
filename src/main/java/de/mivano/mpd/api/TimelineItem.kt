/*
 * Holds one timeline entry that kotlinx.serialization decodes from server JSON, plus three
 * client-only fields that are never read from or written to JSON.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Defaults let entries with missing keys still decode, so an absent type becomes "photo". The
 * Transient fields must keep their defaults because decoding never fills them.
 */
@Serializable
data class TimelineItem(
    val date: String = "",
    @SerialName("date_source") val dateSource: String = "",
    val space: String = "",
    val album: String = "",
    val file: String = "",
    val type: String = "photo",
    val referenced: Boolean = true,
    val folder: String = "album",
    val locked: Boolean = false,
    val resolution: Resolution? = null,
    val thumbnails: Thumbnails? = null,
    val original: String? = null,
    @SerialName("editable_format") val editableFormat: Boolean = true,
    val blurhash: String? = null,

    // Client-lokale Felder (nicht vom Server)
    @Transient val localUri: String? = null,
    @Transient val localKey: String = "",
    @Transient val size: Long = 0,
)
