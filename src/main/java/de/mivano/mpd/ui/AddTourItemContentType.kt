package de.mivano.mpd.ui

/**
 * Maps a list index to that item's content type; an out-of-range index throws.
 */
private class AddTourItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
