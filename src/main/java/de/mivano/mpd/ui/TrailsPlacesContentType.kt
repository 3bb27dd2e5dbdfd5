package de.mivano.mpd.ui

import de.mivano.mpd.api.TrailPlace

internal class TrailsPlacesContentType(
    private val items: List<TrailPlace>,
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, as in the key lookup.
        items[index]
        return null
    }
}
