package de.mivano.mpd.ui

// Looks up the key of the item at a list index.
private class IndexedKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside the list throws instead of yielding a key.
     */
    override fun invoke(index: Int) = key(items[index])
}
