package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein User, wie ihn das Backend in der Admin-Liste liefert.
 *
 * [role] ist standardmäßig `"viewer"`. [personalPath] ist standardmäßig "".
 * [isDemo] markiert den `demo`-Account.
 */
@Serializable
data class AdminUser(
    val username: String,
    val role: String = "viewer",
    @SerialName("personal_path")
    val personalPath: String = "",
    @SerialName("is_demo")
    val isDemo: Boolean = false,
    @SerialName("display_name")
    val displayName: String = "",
    // Wahr ⇒ echtes Passwort vorhanden; fehlt das Feld, gilt es als wahr.
    @SerialName("has_password")
    val hasPassword: Boolean = true,
)
