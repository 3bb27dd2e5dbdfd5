package de.mivano.mpd.ui

import kotlin.comparisons.compareValues

/**
 * Longest list first; every value must be a List, else the cast throws.
 */
class TourListSizeComparator : Comparator<MutableMap.MutableEntry<Any, Any>> {
    override fun compare(a: MutableMap.MutableEntry<Any, Any>, b: MutableMap.MutableEntry<Any, Any>) =
        compareValues((b.value as List<*>).size, (a.value as List<*>).size)
}
