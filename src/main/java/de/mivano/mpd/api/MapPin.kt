/*
 * Serializable map point with coordinates and an optional label.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as 0.0 coordinates and a null label.
 */
@Serializable
data class MapPin(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val label: String? = null,
)
