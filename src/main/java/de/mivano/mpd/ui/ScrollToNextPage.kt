/*
 * Animates the pager one page forward, stopping at the last photo.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.pager.PagerState
import de.mivano.mpd.api.Photo

/**
 * Scroll to next page helper method.
 */
internal suspend fun scrollToNextPage(pagerState: PagerState, photos: List<Photo>) {
    // With 5 photos on page 4, the target is clamped to 4, the current page.
    val target = (pagerState.currentPage + 1).coerceAtMost(photos.lastIndex)
    pagerState.animateScrollToPage(target)
}
