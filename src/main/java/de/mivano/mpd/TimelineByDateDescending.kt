/*
 * Orders timeline items newest first by comparing their dates in reverse.
 */
package de.mivano.mpd

import de.mivano.mpd.api.TimelineItem

class TimelineByDateDescending : Comparator<TimelineItem> {
    /**
     * With b first, an older a compares positive and sorts after b.
     */
    override fun compare(a: TimelineItem, b: TimelineItem): Int =
        compareValues(b.date, a.date)
}
