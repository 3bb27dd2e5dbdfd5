package de.mivano.mpd.ui

import de.mivano.mpd.api.TourListEntry

// Reicht die angeklickte Tour an onSelect weiter.
private class TourListSelect(
    private val onSelect: (TourListEntry) -> Unit,
    private val tour: TourListEntry,
) : () -> Unit {
    override fun invoke() {
        // Each row holds its own entry, so a click reports exactly that tour.
        onSelect(tour)
    }
}
