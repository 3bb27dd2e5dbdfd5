package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One source of trail points and the time span it covers (Unix seconds). */
@Serializable
data class TrailSource(
    val source: String = "",
    @SerialName("first_ts") val firstTs: Long? = null,
    @SerialName("last_ts") val lastTs: Long? = null,
)
