/*
 * Serializable record of one visit at a coordinate, with start and end timestamps, optional place
 * details and a custom flag.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any missing key with it; snake_case
 * keys map through SerialName.
 */
@Serializable
data class TrailVisit(
    val id: Long = 0,
    val source: String = "",
    @SerialName("start_ts")     val startTs: Long = 0,
    @SerialName("end_ts")       val endTs: Long = 0,
    @SerialName("tz_offset")    val tzOffset: Int? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("place_ref")    val placeRef: String? = null,
    @SerialName("place_name")   val placeName: String? = null,
    val city: String? = null,
    val country: String? = null,
    val semantic: String? = null,
    val probability: Double? = null,
    val custom: Boolean = false,
)
