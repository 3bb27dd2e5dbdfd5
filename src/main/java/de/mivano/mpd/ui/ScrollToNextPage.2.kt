package de.mivano.mpd.ui

import androidx.compose.foundation.pager.PagerState
import de.mivano.mpd.api.Photo

/**
 * Animiert von der aktuellen Seite eine Seite weiter im Pager des LightboxScreen.
 * Dabei wird die letzte Seite festgehalten, wenn es eine Seite weiter nicht geht.
 */
suspend fun scrollToNextPage(pagerState: PagerState, photos: List<Photo>) =
    pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(photos.lastIndex))
