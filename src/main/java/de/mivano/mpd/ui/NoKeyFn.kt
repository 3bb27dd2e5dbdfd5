/*
 * A key function that ignores its item and always returns null.
 */
package de.mivano.mpd.ui

internal object NoKeyFn : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
