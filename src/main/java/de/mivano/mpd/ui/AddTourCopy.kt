/*
 * Copies a tour file into the open album on the server, but only when the album folder does not
 * already list that file name. It then reports the file name and closes the picker. status and
 * statusIsError are shared Compose states: they first show the copying text and later the
 * exception message if the copy fails.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.OpenAlbum
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.tour_copying
import de.mivano.mpd.shared.res.tour_error
import de.mivano.mpd.state.Texte
import kotlinx.coroutines.CoroutineScope

internal class AddTourCopy(
    private val t: TourListEntry,
    private val vm: AppViewModel,
    private val album: OpenAlbum,
    private val onPicked: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val status: MutableState<String>,
    private val statusIsError: MutableState<Boolean>,
    private val folderFiles: MutableState<Set<String>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        status.value = Texte.t(Res.string.tour_copying)
        // Clears any earlier error flag so that a retry shows the copying text as normal status.
        statusIsError.value = false
        try {
            // Nur kopieren, wenn noch nicht im Album vorhanden.
            if (t.filename !in folderFiles.value) {
                vm.api.copyTourToAlbum(vm.baseUrl, t.filename, album.summary.name, album.summary.space)
            }
            // onPicked runs before onDismiss, and only after the copy succeeds or is skipped, so a
            // failed copy leaves the dialog open with the error shown.
            onPicked(t.filename)
            onDismiss()
        } catch (e: Exception) {
            status.value = Texte.t(Res.string.tour_error, e.message)
            statusIsError.value = true
        }
    }
}
