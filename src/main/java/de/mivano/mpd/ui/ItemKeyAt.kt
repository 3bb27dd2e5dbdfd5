package de.mivano.mpd.ui

/** Schlüssel für LazyGrid-Items, über den Index aus der Liste ermittelt. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
