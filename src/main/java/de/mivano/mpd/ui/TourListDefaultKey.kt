/*
 * A key function that returns null for every tour entry passed in.
 */
package de.mivano.mpd.ui

internal object TourListDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
