/*
 * Ignores its argument and returns null for every input, whatever it is given.
 */
package de.mivano.mpd.ui

internal data object CurateAlbumPickerDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
