/*
 * Holds a trail's summary counts, time range, per-source counts and devices, decoded through
 * kotlinx.serialization.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false, zero, null or empty.
 */
@Serializable
data class TrailStatus(
    val exists: Boolean = false,
    val points: Long = 0,
    val events: Long = 0,
    val visits: Long = 0,
    val activities: Long = 0,
    val segments: Long = 0,
    @SerialName("first_tst") val firstTst: Long? = null,
    @SerialName("last_tst") val lastTst: Long? = null,
    val sources: Map<String, Long> = emptyMap(),
    val devices: List<TrailDevice> = emptyList(),
)
