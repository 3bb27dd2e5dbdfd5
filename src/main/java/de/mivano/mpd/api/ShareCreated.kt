/*
 * Serializable share result holding a token, an optional expires_days count and an optional file,
 * each defaulting when its key is missing.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareCreated(
    val token: String = "",
    @SerialName("expires_days") val expiresDays: Int? = null,
    val file: String? = null,
)
