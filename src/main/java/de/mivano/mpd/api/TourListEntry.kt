package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eintrag der Tourliste. Die Metrik-Felder (dist, duration, hr_*) sind optional und
 * können null sein.
 */
@Serializable
data class TourListEntry(
    val filename: String,
    val date: String = "",
    val label: String = "",
    val sport: String = "",
    val dist: Double? = null,
    val duration: String? = null,
    @SerialName("hr_avg") val hrAvg: Int? = null,
    @SerialName("hr_max") val hrMax: Int? = null,
    @SerialName("size_kb") val sizeKb: Double? = null,
)
