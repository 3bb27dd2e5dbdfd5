/*
 * Search reply model; every field has a default, so missing keys still decode.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val count: Int = 0,
    val total: Int = 0,
)
