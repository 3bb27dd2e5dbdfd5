package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The pair of source and place_ref is what setTrailsPlaceName sends to pick the place to rename.
 */
@Serializable
data class TrailPlace(
    val name: String = "",
    val area: String = "",
    val count: Int = 0,
    val first: Long? = null,
    val last: Long? = null,
    val home: Boolean = false,
    val lat: Double? = null,
    val lon: Double? = null,
    val source: String = "gps",
    @SerialName("place_ref") val placeRef: String = "",
    @SerialName("known_name") val knownName: String? = null,
    val city: String? = null,
    val custom: Boolean = false,
    val n: Int = 0,
    val seconds: Long = 0,
    @SerialName("last_ts") val lastTs: Long? = null,
)
