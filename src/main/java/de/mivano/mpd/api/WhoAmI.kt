/*
 * Decodes a user record with its role, modules and per-key rights lists from JSON, mapping the
 * snake_case keys to properties.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user and role are required; any other key that is absent takes the default shown.
 */
@Serializable
data class WhoAmI(
    val user: String,
    val role: String,
    @SerialName("is_demo") val isDemo: Boolean = false,
    val modules: List<String>? = null,
    @SerialName("must_change_password") val mustChangePassword: Boolean = false,
    val rights: Map<String, List<String>> = emptyMap(),
    @SerialName("base_url") val baseUrl: String? = null,
)
