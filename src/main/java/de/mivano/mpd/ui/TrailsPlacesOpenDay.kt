/*
 * Opens lastDay as its ISO date string, and does nothing when lastDay is null.
 */
package de.mivano.mpd.ui

import java.time.LocalDate

private class TrailsPlacesOpenDay(
    private val lastDay: LocalDate?,
    private val onOpenDay: (String) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        lastDay?.let { onOpenDay(it.toString()) }
    }
}
