package de.mivano.mpd.ui

private object TourAlbumPickerDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every argument, whatever album is passed.
     */
    override fun invoke(it: Any?): Any? = null
}
