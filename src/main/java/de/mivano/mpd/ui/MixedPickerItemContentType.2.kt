package de.mivano.mpd.ui

import de.mivano.mpd.api.PdxElement

/**
 * `getContentType` for the picker grid: maps an index to its element and asks [contentType] for its type.
 */
class MixedPickerItemContentType(
    private val contentType: (PdxElement) -> Any?,
    private val items: List<PdxElement>,
) : (Int) -> Any? {

    /**
     * Like the span mapping, this relies on items matching the grid's item list index for index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
