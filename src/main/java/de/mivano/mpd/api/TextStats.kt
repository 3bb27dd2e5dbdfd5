package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Text-Statistiken zu Alben. */
@Serializable
data class TextStats(
    @SerialName("total_text_elements") val totalTextElements: Long = 0,
    @SerialName("total_words") val totalWords: Long = 0,
    @SerialName("total_chars") val totalChars: Long = 0,
    @SerialName("total_albums_with_text") val totalAlbumsWithText: Long = 0,
    @SerialName("style_counts") val styleCounts: Map<String, Long> = emptyMap(),
    @SerialName("per_year") val perYear: Map<String, TextYear> = emptyMap(),
    @SerialName("top_by_text") val topByText: List<TextAlbum> = emptyList(),
    @SerialName("top_by_score") val topByScore: List<TextAlbum> = emptyList(),
)
