package de.mivano.mpd.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Animiert zur aktuellen Seite im Pager des LightboxScreen.
 */
suspend fun scrollToCurrentPage(pagerState: PagerState) =
    pagerState.animateScrollToPage(pagerState.currentPage)
