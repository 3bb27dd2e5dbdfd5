package de.mivano.mpd.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Scroll to previous page helper method.
 */
internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // Clamped at 0, so on the first page the pager stays on page 0.
    val target = (pagerState.currentPage - 1).coerceAtLeast(0)
    pagerState.animateScrollToPage(target)
}
