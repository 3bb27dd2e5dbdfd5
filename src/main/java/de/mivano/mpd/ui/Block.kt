/*
 * Sealed block kinds built from PdxElement values: a photo row, a single photo, or a generic
 * element, each with a prefixed key.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.PdxElement

internal sealed interface Block {
    val key: String
    data class PhotoRow(val items: List<RowItem>, val heightDp: Float) : Block {
        /**
         * Joins every item id, so the key changes whenever the row's members or their order
         * change.
         */
        override val key = "row-" + items.joinToString("+") { it.elem.id }
    }
    data class SinglePhoto(val elem: PdxElement, val heightDp: Float?) : Block {
        override val key = "single-" + elem.id
    }
    data class Generic(val elem: PdxElement) : Block {
        override val key = elem.type + "-" + elem.id
    }
}
