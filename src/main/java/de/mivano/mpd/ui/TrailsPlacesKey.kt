package de.mivano.mpd.ui

private class TrailsPlacesKey(
    private val key: (Int, TrailsPlaceVisit) -> Any,
    private val items: List<TrailsPlaceVisit>,
) : (Int) -> Any {
    /**
     * The key sees both the index and its item; the index must be within items.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
