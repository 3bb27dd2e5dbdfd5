/*
 * Holds a serializable grid of doubles with cell size, count and flag.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so each may be missing when decoding.
 */
@Serializable
data class TrailHeatmap(
    val cell: Double = 0.01,
    val cells: List<List<Double>> = emptyList(),
    val total: Long = 0,
    val truncated: Boolean = false
)
