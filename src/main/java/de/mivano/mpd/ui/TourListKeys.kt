/*
 * Maps a list index to the key of the tour entry at that position.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.TourListEntry

private class TourListKeys(
    private val key: (Any?) -> Any?,
    private val items: List<TourListEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
