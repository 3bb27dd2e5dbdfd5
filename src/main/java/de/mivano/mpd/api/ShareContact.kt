/*
 * Serializable contact record; defaults let decoding succeed when the email, name or last_used_at
 * keys are missing.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareContact(
    val email: String = "",
    val name: String? = null,
    @SerialName("last_used_at") val lastUsedAt: Double? = null,
)
