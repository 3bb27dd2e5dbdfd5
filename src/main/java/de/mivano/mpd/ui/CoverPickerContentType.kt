package de.mivano.mpd.ui

/** Liefert den Content-Type des Elements am Index. */
class CoverPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be inside items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
