/*
 * Index-based key lookup that fetches the item and then applies the key function.
 */
package de.mivano.mpd.ui

private class CoverPickerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
