/*
 * Login reply model decoded with kotlinx.serialization.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode; JSON key expires_in fills expiresIn.
 */
@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0L,
)
