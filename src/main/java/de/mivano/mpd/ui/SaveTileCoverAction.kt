/*
 * Sets an album's cover from one tile file, keeping the saving flag true until the view model's
 * callback runs, which resets it in every case.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumFileEntry
import de.mivano.mpd.api.AlbumSummary

internal class SaveTileCoverAction(
    private val vm: AppViewModel,
    private val album: AlbumSummary,
    private val f: AlbumFileEntry,
    private val saving: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        saving.value = true
        vm.setCoverFromTile(album, f.filename) { err ->
            saving.value = false
            // A null error means success, so tileCoverAlbum is cleared; otherwise the error text
            // goes to meldung.
            if (err == null) {
                vm.tileCoverAlbum = null
            } else {
                vm.meldung(err)
            }
        }
    }
}
