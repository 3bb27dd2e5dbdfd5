/*
 * Serializable result holding a derived flag, an optional reason and four Long counts, each
 * defaulting when absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class TrailDeriveResponse(
    val derived: Boolean = false,
    val reason: String? = null,
    val points: Long = 0,
    val visits: Long = 0,
    val activities: Long = 0,
    val removed: Long = 0,
)
