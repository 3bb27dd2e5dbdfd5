/*
 * Sets the chosen element as album cover, shows any error that the callback reports, and dismisses
 * once setAlbumCover returns.
 */
package de.mivano.mpd.ui

internal class CoverPickerSetCoverAction(
    private val vm: de.mivano.mpd.AppViewModel,
    private val p: de.mivano.mpd.api.PdxElement,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.setAlbumCover(p) { err ->
            if (err != null) vm.meldung(err)   // Fehler → Meldung
        }
        onDismiss()
    }
}
