/*
 * Turns a per-file key function into an index-based one over items.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.UnassignedFile

private class FolderFileKey(
    private val key: (UnassignedFile) -> Any,
    private val items: List<UnassignedFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
