/*
 * Asks the API at vm.baseUrl for a rename preview using the trimmed stem, and stores the resulting
 * text and flag in renameConfirmState for the UI to confirm.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.status_preview_failed
import de.mivano.mpd.state.Texte

internal suspend fun previewRenameConfirm(vm: AppViewModel, photo: Photo, stemState: MutableState<String>, renameConfirmState: MutableState<Pair<String, Boolean>?>, statusState: MutableState<Pair<String, Color>?>, busyState: MutableState<Boolean>) {
    try {
        renameConfirmState.value = vm.api.renamePreview(vm.baseUrl, photo.space, photo.album, photo.file, stemState.value.trim())
    } catch (e: Exception) {
        // On failure, renameConfirmState keeps its old value and the exception message, or a
        // localized fallback, is shown in red.
        statusState.value = (e.message ?: Texte.t(Res.string.status_preview_failed)) to MpdRed
    } finally {
        // The busy flag is cleared on success and failure alike.
        busyState.value = false
    }
}
