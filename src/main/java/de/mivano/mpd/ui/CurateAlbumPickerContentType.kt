/*
 * Maps a list position to the content type computed from the item at that position.
 */
package de.mivano.mpd.ui

internal class CurateAlbumPickerContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
