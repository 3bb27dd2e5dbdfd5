/*
 * Maps a list index to the content type of the tour entry there.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.TourListEntry

internal class TourListContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<TourListEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
