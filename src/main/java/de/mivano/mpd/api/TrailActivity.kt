/*
 * Describes one activity record that kotlinx.serialization reads or writes, mapping snake_case
 * keys like start_ts to camelCase properties.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as 0, an empty string or null instead of
 * failing.
 */
@Serializable
data class TrailActivity(
    val id: Long = 0L,
    val source: String = "",
    @SerialName("start_ts") val startTs: Long = 0L,
    @SerialName("end_ts") val endTs: Long = 0L,
    @SerialName("tz_offset") val tzOffset: Int? = null,
    @SerialName("start_lat") val startLat: Double? = null,
    @SerialName("start_lon") val startLon: Double? = null,
    @SerialName("end_lat") val endLat: Double? = null,
    @SerialName("end_lon") val endLon: Double? = null,
    @SerialName("distance_m") val distanceM: Double? = null,
    val type: String? = null,
    val probability: Double? = null,
)
