/*
 * Holds one share record decoded from JSON, mapping snake_case keys to properties.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let keys absent from the JSON decode to empty or null.
 */
@Serializable
data class ShareEntry(
    @SerialName("token_hash") val tokenHash: String = "",
    @SerialName("created_at") val createdAt: Double? = null,
    @SerialName("last_seen_at") val lastSeenAt: Double? = null,
    val theme: String? = null,
    @SerialName("expires_at") val expiresAt: Double? = null,
    val file: String? = null,
)
