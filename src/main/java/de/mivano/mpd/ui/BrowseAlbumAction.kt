/*
 * Click action that puts its album into the shared browsing state when invoked.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.api.AlbumSummary

internal class BrowseAlbumAction(
    private val a: AlbumSummary,
    private val browsing: MutableState<AlbumSummary?>,
): () -> Unit {
    override fun invoke() {
        browsing.value = a
    }

}
