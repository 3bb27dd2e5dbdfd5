package de.mivano.mpd.ui

// Default per-item value: always null.
internal object ItemNullKey : (Any?) -> Void? {
    /**
     * Ignores its argument; a Void? return type admits only null anyway.
     */
    override fun invoke(it: Any?): Void? = null
}
