package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.status_error
import de.mivano.mpd.shared.res.status_reset_done
import de.mivano.mpd.state.Texte
import kotlinx.coroutines.delay

/**
 * Macht die Änderungen rückgängig, meldet das kurz und schließt dann den Editor.
 * Geschlossen wird nur im Erfolgspfad nach kurzem Warten; [busy] wird in jedem Fall zurückgesetzt.
 */
suspend fun resetPhotoAndClose(
    vm: AppViewModel, photo: Photo, onClose: () -> Unit,
    status: MutableState<Pair<String, Color>>, busy: MutableState<Boolean>,
) {
    try {
        vm.api.resetPhoto(vm.baseUrl, photo.space, photo.album, photo.file)
        vm.bumpEditVersion(photo.file)
        status.value = Texte.t(Res.string.status_reset_done) to MpdGreen
        // Waits 900 ms so the success message stays visible before the editor closes.
        delay(900)
        onClose()
    } catch (e: Exception) {
        // Shows the exception's message, or the generic error text if it is null. The editor stays
        // open.
        status.value = (e.message ?: Texte.t(Res.string.status_error)) to MpdRed
    } finally {
        busy.value = false
    }
}
