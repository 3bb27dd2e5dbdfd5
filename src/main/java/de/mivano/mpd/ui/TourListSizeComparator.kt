/*
 * Ranks map entries by the size of their list values.
 */
package de.mivano.mpd.ui

import kotlin.comparisons.compareValues

/**
 * Longest list first.
 */
class TourListSizeComparator : Comparator<Map.Entry<String, List<*>>> {
    /**
     * Equal sizes return zero, so a stable sort keeps their original order.
     */
    override fun compare(a: Map.Entry<String, List<*>>, b: Map.Entry<String, List<*>>) =
        compareValues(b.value.size, a.value.size)
}
