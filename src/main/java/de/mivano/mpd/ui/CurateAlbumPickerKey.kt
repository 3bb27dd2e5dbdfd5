/*
 * Maps a list position to the key computed from the item at that position.
 */
package de.mivano.mpd.ui

internal class CurateAlbumPickerKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
