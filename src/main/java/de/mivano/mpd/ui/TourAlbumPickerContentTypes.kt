/*
 * Maps a list index to the content type of the album at that position.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.AlbumSummary

internal class TourAlbumPickerContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<AlbumSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
