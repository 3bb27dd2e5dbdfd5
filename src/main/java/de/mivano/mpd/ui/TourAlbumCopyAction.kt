/*
 * Click action that copies the tour file into the chosen album on the server in a coroutine,
 * reporting the result through the view model's message function.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.err_generic
import de.mivano.mpd.shared.res.tours_copied
import de.mivano.mpd.state.Texte
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Kopiert die Tour in das gewählte Album; bei Erfolg
// nur Bestätigung und der Picker schließt.
internal class TourAlbumCopyAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val filename: String,
    private val album: AlbumSummary,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This is set before launching, so the row's click is disabled at once and a second tap
        // cannot start a parallel copy.
        busy.value = true
        scope.launch {
            try {
                vm.api.copyTourToAlbum(vm.baseUrl, filename, album.name, album.space)
                vm.meldung(Texte.t(Res.string.tours_copied, album.title.ifBlank { album.name }), true)
                onDismiss()
            } catch (e: Exception) {
                // On failure onDismiss is skipped, so the picker stays open and shows the
                // exception text, or generic text if there is none.
                vm.meldung(e.message ?: Texte.t(Res.string.err_generic))
            } finally {
                // Runs after success and failure alike, so the row becomes clickable again.
                busy.value = false
            }
        }
    }
}
