/*
 * Serializable result holding a date, label, per-year memories and a total; every field has a
 * default, so decoding can omit it.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class MemoriesResponse(
    val date: String = "",
    val label: String = "",
    val years: List<MemoryYear> = emptyList(),
    val total: Int = 0,
)
