package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import de.mivano.mpd.api.PdxElement

/**
 * `getSpan` for the picker grid: maps an index to its element and asks [span] for that element's span.
 */
class MixedPickerItemSpan(
    private val span: (LazyGridItemSpanScope, PdxElement) -> GridItemSpan,
    private val items: List<PdxElement>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * The index comes from the grid, so items must be the same list the grid was given; otherwise
     * spans go to the wrong element or the call throws IndexOutOfBoundsException.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
