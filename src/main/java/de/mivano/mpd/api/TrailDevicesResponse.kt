/*
 * Decodes a list of trail devices; a missing devices key yields an empty list.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class TrailDevicesResponse(
    val devices: List<TrailDevice> = emptyList(),
)
