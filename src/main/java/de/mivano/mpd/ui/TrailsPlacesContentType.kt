package de.mivano.mpd.ui

private class TrailsPlacesContentType(
    private val items: List<TrailsPlaceVisit>,
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, as in the key lookup.
        items[index]
        return null
    }
}
