/*
 * Describes one folder, mapping snake_case serialized keys onto camelCase properties.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only folderName is required; missing fields take their defaults.
 */
@Serializable
data class FolderCandidate(
    @SerialName("folder_name") val folderName: String,
    val space: String = "",
    @SerialName("media_count") val mediaCount: Int = 0,
    @SerialName("first_photo") val firstPhoto: String? = null,
)
