/*
 * Holds a grid state and a target index; invoking it suspends until the grid has jumped, without
 * animation, to that item.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

import kotlinx.coroutines.CoroutineScope

/** Scrollt das Cards-Grid zum Eintrag [idx]. */
internal class ScrollToIndexAction(
    private val gridState: LazyGridState,
    private val idx: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        gridState.scrollToItem(idx)
    }
}
