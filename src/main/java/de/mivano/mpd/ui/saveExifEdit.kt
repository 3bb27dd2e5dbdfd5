/*
 * Gathers the edited date, time, pin coordinates, altitude and stem from Compose state and sends
 * them in one saveExif call. The outcome is reported in statusState, and the returned name goes to
 * exifAfterWrite with onDone. busyState is cleared whatever happens.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.status_save_error
import de.mivano.mpd.shared.res.status_saved
import de.mivano.mpd.state.Texte

internal suspend fun saveExifEdit(vm: AppViewModel, photo: Photo, dateState: MutableState<String>, timeState: MutableState<String>, pinLatState: MutableState<Double?>, pinLonState: MutableState<Double?>, altState: MutableState<String>, stemState: MutableState<String>, currentStem: String, statusState: MutableState<Pair<String, Color>>, onDone: () -> Unit, busyState: MutableState<Boolean>) {
    try {
        // Date and time are sent as date + "T" + time only when both fields are filled. If either
        // is empty, null is sent.
        val newDate = if (dateState.value.isNotEmpty() && timeState.value.isNotEmpty()) dateState.value + "T" + timeState.value else null
        // Only send a new stem when it is non-empty and differs from the current one
        val newStem = stemState.value.trim().takeIf { it.isNotEmpty() && it != currentStem }
        // Altitude text that does not parse as a number, including an empty field, is sent as
        // null.
        val newName =
            vm.api.saveExif(
                vm.baseUrl,
                photo.space,
                photo.album,
                photo.file,
                newDate,
                pinLatState.value,
                pinLonState.value,
                altState.value.toDoubleOrNull(),
                newStem,
            )
        statusState.value = Texte.t(Res.string.status_saved) to MpdGreen
        // Unlike the rename path, newName is passed on as returned, with no fallback name.
        exifAfterWrite(vm, photo, onDone, newName)
    } catch (e: Exception) {
        statusState.value = (e.message ?: Texte.t(Res.string.status_save_error)) to MpdRed
    } finally {
        busyState.value = false
    }
}
