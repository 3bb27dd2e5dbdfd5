/*
 * Turns an (index, place) key function into a key lookup by index alone over the place list.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.TrailPlace

internal class TrailsPlacesKey(
    private val key: (Int, TrailPlace) -> Any,
    private val items: List<TrailPlace>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
