/*
 * On each emitted index, calls loadTimeline when the index is within 30 of the item count, e.g.
 * index 70 with 100 items.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Nachlade-Listener für [TimelineScreen]. */
internal class TimelineLoadMoreCollector(private val vm: AppViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= vm.timelineItems.size - 30) vm.loadTimeline()
    }
}
