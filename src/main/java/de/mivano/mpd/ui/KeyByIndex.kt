/*
 * Looks up an item's key by list index; bad indices throw.
 */
package de.mivano.mpd.ui

internal class KeyByIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
