package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fotos dieses Datums in früheren Jahren. [yearsAgo] = Abstand
 * zum heutigen Jahr (Gruppenüberschrift „vor n Jahren").
 */
@Serializable
data class MemoryYear(
    val year: Int = 0,
    @SerialName("years_ago") val yearsAgo: Int = 0,
    val photos: List<MemoryPhoto> = emptyList(),
    val total: Int = 0,
)
