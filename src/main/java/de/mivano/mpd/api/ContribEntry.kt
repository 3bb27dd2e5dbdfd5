/*
 * Holds one entry decoded with kotlinx.serialization, mapping snake_case keys onto properties;
 * every property has a default, so absent keys still decode.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both timestamps are nullable Doubles, so an absent or JSON null value stays null rather than
 * becoming zero.
 */
@Serializable
data class ContribEntry(
    @SerialName("token_hash") val tokenHash: String = "",
    val space: String = "",
    @SerialName("folder_name") val folderName: String = "",
    @SerialName("created_at") val createdAt: Double? = null,
    @SerialName("expires_at") val expiresAt: Double? = null,
    @SerialName("max_files") val maxFiles: Int = 0,
    val uploaded: Int = 0
)
