package de.mivano.mpd.ui

import de.mivano.mpd.util.GpxTrack
import de.mivano.mpd.util.parseGpx

// Parst den GPX-Text (reine Parser-Funktion `de.mivano.mpd.util.parseGpx`).
private class TourGpxParse(private val gpx: String) : () -> GpxTrack? {
    /**
     * A null from parseGpx is returned unchanged.
     */
    override fun invoke(): GpxTrack? = parseGpx(gpx)
}
