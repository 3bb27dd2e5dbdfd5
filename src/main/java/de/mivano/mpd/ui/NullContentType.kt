/*
 * Supplies a content-type function that returns null for any item.
 */
package de.mivano.mpd.ui

private object NullContentType : (Any?) -> Nothing? {override fun invoke(it: Any?): Nothing? = null}
