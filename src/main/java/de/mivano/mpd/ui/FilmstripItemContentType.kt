/*
 * Content-type function for filmstrip items: it indexes the list but returns null for every index.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.Photo

internal class FilmstripItemContentType(
    private val items: List<Photo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
