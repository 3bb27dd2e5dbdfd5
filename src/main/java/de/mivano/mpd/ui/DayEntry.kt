package de.mivano.mpd.ui

import de.mivano.mpd.api.TrailActivity
import de.mivano.mpd.api.TrailVisit

/**
 * Segmente der Tages-Timeline: **Aufenthalte** (Stay) und **Wege** (Move),
 * jeweils mit ihrer Startzeit.
 */
internal sealed interface DayEntry {
    /**
     * Stays and moves share this start time, so they can be compared without checking their kind.
     */
    val start: Long
    data class Stay(val visit: TrailVisit) : DayEntry {
        override val start: Long get() = visit.startTs
    }
    data class Move(val activity: TrailActivity) : DayEntry {
        override val start: Long get() = activity.startTs
    }
}
