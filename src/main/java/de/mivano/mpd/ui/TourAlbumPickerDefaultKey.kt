/*
 * A key function that returns null for every item, whatever its value.
 */
package de.mivano.mpd.ui

internal object TourAlbumPickerDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
