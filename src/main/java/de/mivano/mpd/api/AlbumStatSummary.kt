package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Album-Summary mit Fotoanzahl und Gesamtgröße in MB.
 */
@Serializable
data class AlbumStatSummary(
    val name: String = "",
    @SerialName("photo_count") val photoCount: Long = 0,
    @SerialName("total_size_mb") val totalSizeMb: Double = 0.0,
)
