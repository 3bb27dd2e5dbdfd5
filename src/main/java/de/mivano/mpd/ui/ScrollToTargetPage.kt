package de.mivano.mpd.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Animiert direkt zu einer bestimmten Zielseite im Pager des LightboxScreen.
 */
suspend fun scrollToTargetPage(pagerState: PagerState, ziel: Int) =
    pagerState.animateScrollToPage(ziel)
