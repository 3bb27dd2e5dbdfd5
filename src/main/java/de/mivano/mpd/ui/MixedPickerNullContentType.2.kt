package de.mivano.mpd.ui

/**
 * Always returns null, so every item shares a single content type.
 */
object MixedPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
