/*
 * Decoded result of creating a trail device: its id, token and ingest path.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys take the defaults below.
 */
@Serializable
data class TrailDeviceCreated(
    @SerialName("device_id") val deviceId: String = "",
    val name: String? = null,
    val token: String = "",
    @SerialName("ingest_url") val ingestUrl: String = "/api/trails/ingest",
    val hint: String = "",
)
