/*
 * Orders map entries by their Long values, highest first.
 */
package de.mivano.mpd.ui

import kotlin.comparisons.compareValues

class StatsEntryValueComparator : Comparator<Map.Entry<*, *>> {
    /**
     * Every value must be a non-null Long, or the cast throws.
     */
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>) =
        compareValues(b.value as Long, a.value as Long)
}
