package de.mivano.mpd.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Animiert von der aktuellen Seite eine Seite zurück im Pager des LightboxScreen.
 * Dabei wird die 1. Seite festgehalten, wenn es eine Seite zurück nicht geht.
 */
suspend fun scrollToPreviousPage(pagerState: PagerState) =
    pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
