package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import de.mivano.mpd.api.TimelineItem

// Scrolls the grid to the group whose label matches the anchor's date.
suspend fun scrollToAnchor(
    anchor: TimelineItem?,
    groups: List<Pair<String, List<TimelineItem>>>,
    state: LazyGridState,
    labelFn: (String) -> String,
) {
    anchor ?: return
    // Only the first group whose label matches is used.
    val headerIdx = groups.indexOfFirst { it.first == labelFn(anchor.date) }
    // With no match, the scroll position stays where it is.
    if (headerIdx >= 0) state.scrollToItem(headerIdx)
}
