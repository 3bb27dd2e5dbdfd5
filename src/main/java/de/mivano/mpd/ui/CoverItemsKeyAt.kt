/*
 * Turns a per-item key lambda into an index-based one via items[index].
 */
package de.mivano.mpd.ui

class CoverItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
