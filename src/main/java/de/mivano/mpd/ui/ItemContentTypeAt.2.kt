package de.mivano.mpd.ui

import de.mivano.mpd.api.AdminUser

internal class ItemContentTypeAt(private val contentType: (AdminUser) -> Any?, private val items: List<AdminUser>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same bounds rule as ItemKeyAt; contentType may yield null per item.
        return contentType(items[index])
    }
}
