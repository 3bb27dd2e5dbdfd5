/*
 * Serializable place-name record; every field has a default, so input missing any of its keys
 * still decodes.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrailPlaceName(
    val name: String? = null,
    val custom: Boolean = false,
    @SerialName("osm_name") val osmName: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)
