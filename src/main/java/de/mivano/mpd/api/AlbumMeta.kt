/*
 * Serializable album metadata; missing fields take defaults, and JSON key show_locked maps to
 * showLocked, defaulting true.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumMeta(
    val title: String = "",
    val year: Int = 0,
    @SerialName("show_locked") val showLocked: Boolean = true,
)
