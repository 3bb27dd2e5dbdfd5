/*
 * Holds one recorded location fix (timestamp, coordinates and optional motion, device and place
 * details) as a kotlinx.serialization model.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to it; only tzOffset maps to another key,
 * tz_offset.
 */
@Serializable
data class TrailPoint(
    val id: Long = 0,
    val source: String = "",
    val device: String? = null,
    val tst: Long = 0,
    @SerialName("tz_offset") val tzOffset: Int? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val alt: Double? = null,
    val acc: Double? = null,
    val vacc: Double? = null,
    val vel: Double? = null,
    val cog: Double? = null,
    val batt: Int? = null,
    val conn: String? = null,
    val trigger: String? = null,
    val motion: String? = null,
    val country: String? = null,
    val city: String? = null,
)
