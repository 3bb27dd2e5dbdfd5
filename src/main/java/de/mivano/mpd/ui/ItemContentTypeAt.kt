package de.mivano.mpd.ui

/** Content-Type für LazyGrid-Items, über den Index aus der Liste ermittelt. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws on list access, as in ItemKeyAt.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
