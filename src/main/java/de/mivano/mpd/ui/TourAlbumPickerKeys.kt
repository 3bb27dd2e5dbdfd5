/*
 * Maps a list index to the key of the album at that position.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.AlbumSummary

private class TourAlbumPickerKeys(
    private val key: (Any?) -> Any?,
    private val items: List<AlbumSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
