package de.mivano.mpd.ui

// Looks up the content type of the item at a list index.
private class IndexedContentType(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The type comes from the item itself, so reordering keeps it.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
