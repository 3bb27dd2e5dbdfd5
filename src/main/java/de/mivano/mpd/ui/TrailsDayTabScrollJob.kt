/*
 * Suspend job that animates the given scroll state back to the top.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.ScrollState

internal class TrailsDayTabScrollJob(
    private val scrollState: ScrollState,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        scrollState.animateScrollTo(0)
    }
}
