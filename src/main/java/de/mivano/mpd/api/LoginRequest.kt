/*
 * Serializable credentials for login, where wantToken maps to the serial name want_token and
 * defaults to true.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("want_token") val wantToken: Boolean = true,
)
