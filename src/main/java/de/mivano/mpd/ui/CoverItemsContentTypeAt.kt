/*
 * Turns a per-item content-type lambda into an index-based one via items[index].
 */
package de.mivano.mpd.ui

class CoverItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
