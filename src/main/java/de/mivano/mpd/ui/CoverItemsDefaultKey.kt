/*
 * A key function that gives every item a null key, whatever the item is.
 */
package de.mivano.mpd.ui

object CoverItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
