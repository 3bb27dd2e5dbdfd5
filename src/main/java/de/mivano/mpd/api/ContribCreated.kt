/*
 * Data record carrying a token, URL, space, folder name, optional expiry and file limit, decoded
 * through kotlinx.serialization.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as empty strings, zero, or a null
 * expiry.
 */
@Serializable
data class ContribCreated(
    val token: String = "",
    val url: String = "",
    val space: String = "",
    @SerialName("folder_name") val folderName: String = "",
    @SerialName("expires_at") val expiresAt: Double? = null,
    @SerialName("max_files") val maxFiles: Int = 0,
)
