/*
 * Describes one album's summary for kotlinx.serialization, mapping snake_case keys onto camelCase
 * properties.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name and space must be present; other missing keys take their defaults, such as year 0.
 */
@Serializable
data class AlbumSummary(
    val name: String,
    val space: String,
    val title: String = "",
    val year: Int = 0,
    val thumbnail: String = "",
    @SerialName("thumbnail_crop") val thumbnailCrop: ThumbCrop? = null,
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("video_count") val videoCount: Int = 0
)
