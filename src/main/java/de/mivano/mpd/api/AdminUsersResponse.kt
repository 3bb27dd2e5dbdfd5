package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Antwort mit der Admin-User-Liste: [users] plus der Username [self].
 * Fehlende Felder werden mit "" bzw. einer leeren Liste belegt.
 */
@Serializable
data class AdminUsersResponse(
    val self: String = "",
    val users: List<AdminUser> = emptyList(),
)
