/*
 * Turns a per-file content-type function into an index-based one over items.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.UnassignedFile

private class FolderFileContentType(
    private val contentType: (UnassignedFile) -> Any?,
    private val items: List<UnassignedFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
