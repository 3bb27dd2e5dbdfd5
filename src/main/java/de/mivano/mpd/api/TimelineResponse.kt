package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Pagination ────────────────────────────────────────────────────────────────

@Serializable
data class TimelineResponse(
    val items: List<TimelineItem> = emptyList(),
    val count: Int = 0,
    val total: Int = 0,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
