package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Benachrichtigung mit optionalen Zusatzdaten.
 *
 * @property payload Optionale Zusatzdaten als JSON-Objekt.
 */
@Serializable
data class NotifyMessage(
    val id: Long = 0,
    @SerialName("created_at") val createdAt: Double = 0.0,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val payload: JsonObject? = null,
)
