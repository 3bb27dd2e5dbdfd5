package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One day of trail data: points, visits and activities. */
@Serializable
data class TrailDay(
    val date: String = "",
    val tz: Int = 0,
    val from: Long = 0,
    val to: Long = 0,
    val points: List<TrailPoint> = emptyList(),
    @SerialName("points_total") val pointsTotal: Int = 0,
    val thinned: Boolean = false,
    val visits: List<TrailVisit> = emptyList(),
    val activities: List<TrailActivity> = emptyList(),
)
