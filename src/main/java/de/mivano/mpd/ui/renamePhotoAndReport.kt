/*
 * Renames the photo through the API using the trimmed stem and reports success in green or the
 * error in red. It then passes the resulting name to exifAfterWrite together with onDone. The busy
 * flag is reset in every outcome.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.status_rename_failed
import de.mivano.mpd.shared.res.status_renamed
import de.mivano.mpd.state.Texte

internal suspend fun renamePhotoAndReport(vm: AppViewModel, photo: Photo, finalName: String, stemState: MutableState<String>, statusState: MutableState<Pair<String, Color>?>, onDone: () -> Unit, busyState: MutableState<Boolean>) {
    try {
        val newName = vm.api.renamePhoto(vm.baseUrl, photo.space, photo.album, photo.file, stemState.value.trim())
        statusState.value = Texte.t(Res.string.status_renamed) to MpdGreen
        // If the API returns no name, the caller's finalName is used. An exception from
        // exifAfterWrite also lands in the catch and replaces the green status.
        exifAfterWrite(vm, photo, onDone, newName ?: finalName)
    } catch (e: Exception) {
        statusState.value = (e.message ?: Texte.t(Res.string.status_rename_failed)) to MpdRed
    } finally {
        busyState.value = false
    }
}
