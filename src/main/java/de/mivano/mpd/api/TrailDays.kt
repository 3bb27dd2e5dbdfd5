/*
 * Serializable map of string keys to integers; a missing days field decodes as empty.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class TrailDays(
    val days: Map<String, Int> = emptyMap(),
)
