/*
 * A key function that gives every item a null key, whatever the item is.
 */
package de.mivano.mpd.ui

object FolderItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
