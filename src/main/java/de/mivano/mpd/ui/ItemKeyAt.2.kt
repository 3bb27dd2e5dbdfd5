package de.mivano.mpd.ui

import de.mivano.mpd.api.AdminUser

internal class ItemKeyAt(private val key: (AdminUser) -> Any, private val items: List<AdminUser>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items' bounds, else List.get throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
