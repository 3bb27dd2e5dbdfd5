package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Spatial heatmap aggregation. [year] takes precedence over [from]/[to]. */
internal suspend fun MpdApi.trailsHeatmap(
    year: Int?,
    from: Long?,
    to: Long?,
    baseUrl: String,
    cell: Double,
): TrailHeatmap = withContext(Dispatchers.IO) {
    // When year is set, from and to are ignored. A missing from means 0, and a missing to means
    // now in Unix seconds.
    val range = if (year != null) mapOf("year" to year.toString()) else mapOf(
        "from" to (from ?: 0L).toString(),
        "to" to (to ?: (System.currentTimeMillis() / 1000L)).toString(),
    )
    val url = trailsUrl(baseUrl, "heatmap", range + ("cell" to cell.toString()))
    decode(TrailHeatmap.serializer(), get(url, patientClient))
}
