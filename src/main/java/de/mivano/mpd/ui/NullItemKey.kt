/*
 * Returns null for every value, matching the content-type function shape that ItemContentTypeAt
 * takes.
 */
package de.mivano.mpd.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
