/*
 * Content-type function that ignores its item and always returns null.
 */
package de.mivano.mpd.ui

/** Standard-Content-Type: immer null. */
object MixedPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
