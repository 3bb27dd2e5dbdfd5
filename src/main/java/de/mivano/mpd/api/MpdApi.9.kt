package de.mivano.mpd.api

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl

/** Text statistics (`stats/text`). */
@Serializable
data class TextStats(
    val total_posts: Int = 0,
    val total_words: Int = 0,
    val unique_words: Int = 0,
    val avg_words_per_post: Double = 0.0,
    val avg_word_length: Double = 0.0,
    val range: List<String?> = emptyList(),
)

// --- Trails: GPS paths ------------------------------------------------------

@Serializable
data class TrailPoint(val timestamp: Long = 0, val lat: Double = 0.0, val lon: Double = 0.0)

/**
 * Every field has a default, so keys missing from the response decode to these values instead of
 * failing.
 */
@Serializable
data class TrailStatus(
    val receiver: Boolean = false,
    val token_set: Boolean = false,
    val receiving: Boolean = false,
    val last_seen: Long? = null,
    val last_error: String? = null,
    val error_count: Int = 0,
    val points: Int = 0,
    val days: Int = 0,
    val range: List<Long?> = emptyList(),
)

@Serializable
data class TrailSegment(val date: String = "", val points: List<TrailPoint> = emptyList())

@Serializable
data class TrailDay(val date: String = "", val points: List<TrailPoint> = emptyList(), val segments: List<TrailSegment> = emptyList())

@Serializable
data class TrailDays(val year: Int = 0, val days: Map<String, Int> = emptyMap())

/**
 * The pair of source and place_ref is what setTrailsPlaceName sends to pick the place to rename.
 */
@Serializable
data class TrailPlace(
    val name: String = "",
    val area: String = "",
    val count: Int = 0,
    val first: Long? = null,
    val last: Long? = null,
    val home: Boolean = false,
    val lat: Double? = null,
    val lon: Double? = null,
    val source: String = "gps",
    val place_ref: String = "",
    val known_name: String? = null,
)

@Serializable
data class TrailPlacesResponse(
    val places: List<TrailPlace> = emptyList(),
)

@Serializable
data class TrailPlaceName(
    val source: String = "gps",
    val place_ref: String = "",
    val name: String? = null,
    val updated_at: Long = 0,
)

/** Aggregated trail heatmap: coarse grid cells, count per cell. */
@Serializable
data class TrailCell(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val count: Int = 0,
)

@Serializable
data class TrailHeatmap(
    val cell: Double = 0.0,       // grid size in degrees
    val max_count: Int = 0,        // largest cell count
    val total: Int = 0,
    val cells: List<TrailCell> = emptyList(),
)

@StabilityInferred(parameters = 0)
class MpdApi(
    private val json: Json,
) {
    suspend fun statsText(baseUrl: String, space: String = "both"): Map<String, TextStats> =
        withContext(Dispatchers.IO) {
            val url = api(baseUrl, arrayOf("stats", "text"), mapOf("space" to space))
            // The top-level response must be a JSON object, or jsonObject throws; each value under
            // a key is decoded on its own as TextStats.
            val array = json.parseToJsonElement(get(url)).jsonObject
            array.mapValues { json.decodeFromJsonElement(TextStats.serializer(), it.value) }
        }

    // --- Trails --------------------------------------------------------------

    private fun trailsUrl(baseUrl: String, tail: Array<String>, query: Map<String, String?> = emptyMap()): HttpUrl =
        api(baseUrl, arrayOf("trails", *tail), query)

    // Blocking network I/O runs on Dispatchers.IO so callers may use the main thread.
    suspend fun trailsStatus(baseUrl: String): TrailStatus =
        withContext(Dispatchers.IO) {
            decode(TrailStatus.serializer(), get(trailsUrl(baseUrl, arrayOf("status"))))
        }

    suspend fun trailsDay(baseUrl: String, date: String, tzMinutes: Int, thin: Int = 2000): TrailDay =
        withContext(Dispatchers.IO) {
            // The tz offset is sent in minutes, and thin defaults to 2000.
            val url = trailsUrl(baseUrl, arrayOf("day"), mapOf("date" to date, "tz" to tzMinutes.toString(), "thin" to thin.toString()))
            decode(TrailDay.serializer(), get(url))
        }

    suspend fun trailsDays(baseUrl: String, year: Int, month: Int?, tzMinutes: Int): Map<String, Int> =
        withContext(Dispatchers.IO) {
            // A null month is handed on as a null query value, unlike the stringified year and tz.
            val url = trailsUrl(baseUrl, arrayOf("days"), mapOf("year" to year.toString(), "month" to month?.toString(), "tz" to tzMinutes.toString()))
            // Only the per-date counts are returned; the echoed year in the response is dropped.
            decode(TrailDays.serializer(), get(url)).days
        }

    suspend fun trailsPlaces(baseUrl: String, limit: Int = 100): List<TrailPlace> =
        withContext(Dispatchers.IO) {
            val url = trailsUrl(baseUrl, arrayOf("places"), mapOf("limit" to limit.toString()))
            decode(TrailPlacesResponse.serializer(), get(url)).places
        }

    suspend fun setTrailsPlaceName(
        baseUrl: String,
        source: String,
        placeRef: String,
        name: String?,
    ): TrailPlaceName =
        withContext(Dispatchers.IO) {
            val payload = buildJsonObject {
                put("source", JsonPrimitive(source))
                put("place_ref", JsonPrimitive(placeRef))
                // A blank or whitespace-only name is sent as JSON null rather than an empty
                // string, so both null and "" go out as null.
                put("name", name?.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            // This is a PUT with a JSON body, and the echoed record is decoded as the result.
            decode(TrailPlaceName.serializer(), put(trailsUrl(baseUrl, arrayOf("places", "name")), jsonBody(payload)))
        }

    /** Aggregated heatmap, optionally limited to a year or a time range. */
    suspend fun trailsHeatmap(baseUrl: String, year: Int?, from: Long? = null, to: Long? = null, cell: Double = 0.01): TrailHeatmap =
        withContext(Dispatchers.IO) {
            val url = trailsUrl(
                baseUrl,
                arrayOf("heatmap"),
                mapOf(
                    "year" to year?.toString(),
                    "from" to from?.toString(),
                    "to" to to?.toString(),
                    "cell" to cell.toString(),
                ),
            )
            decode(TrailHeatmap.serializer(), get(url))
        }
}
