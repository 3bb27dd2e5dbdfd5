/*
 * Adapts a caller's key function that takes an index and a photo to an index-only form by looking
 * the photo up in items.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.Photo

internal class FilmstripItemKey(
    private val key: (Int, Photo) -> Any,
    private val items: List<Photo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
