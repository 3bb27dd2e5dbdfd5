/*
 * Maps a list index to its item's key through its own key function.
 */
package de.mivano.mpd.ui

class MixedPickerSecondItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
