package de.mivano.mpd.util

/**
 * A parsed GPX file: its points, length in km, summed ascent/descent in m, whether any pair of
 * points carried an elevation, the metadata `<desc>` and the duration text (null without times).
 */
data class GpxTrack(
    val points: List<GpxPoint>,
    val distKm: Double,
    val ascent: Double,
    val descent: Double,
    val hasEle: Boolean,
    val desc: String,
    val duration: String?,
)

/** One display chip of a tour: an emoji and its value text. */
data class TourStat(val icon: String, val text: String)

/** A position on a track at a given time. */
data class TrackPosition(val lat: Double, val lon: Double)
