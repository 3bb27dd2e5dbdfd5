package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.exif_filename_current
import de.mivano.mpd.shared.res.exif_iso_suggestion
import de.mivano.mpd.shared.res.rename_arrow
import de.mivano.mpd.shared.res.rename_collision
import de.mivano.mpd.shared.res.status_renaming
import de.mivano.mpd.shared.res.status_saving
import de.mivano.mpd.state.Texte

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

private fun onStemChanged(stem: MutableState<String>, newStem: String) { setStem(stem, newStem) }

// Current file name, plus a hint when the ISO suggestion differs from the current stem.
@Composable
private fun ExifFilenameText(extension: String, currentStem: String, isoSuggestion: String?) {
    // The hint is added only when a suggestion exists and differs from currentStem; otherwise an
    // empty string is appended.
    Text(
        stringResource(Res.string.exif_filename_current, extension, currentStem) +
            (isoSuggestion?.takeIf { it != currentStem }?.let { stringResource(Res.string.exif_iso_suggestion) } ?: ""),
        color = MpdMuted, fontSize = 12.sp
    )
}

private fun onSaveClick(
    cMuted: Color, scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<Pair<String, Color>>,
    vm: AppViewModel, photo: Photo, date: MutableState<String>, time: MutableState<String>,
    pinLat: MutableState<String>, pinLon: MutableState<String>, alt: MutableState<String>,
    stem: MutableState<String>, currentStem: String, onDone: () -> Unit
) {
    // busy and the saving status are set before the coroutine starts, so they show at once rather
    // than when runExifSave first runs.
    busy.value = true; status.value = Texte.t(Res.string.status_saving) to cMuted
    scope.launch { runExifSave(vm, photo, date, time, pinLat, pinLon, alt, stem, currentStem, status, onDone, busy) }
}

private fun onRenameCheck(scope: CoroutineScope, busy: MutableState<Boolean>, vm: AppViewModel, photo: Photo, stem: MutableState<String>, renameConfirm: MutableState<Pair<String, Boolean>?>, status: MutableState<Pair<String, Color>>) {
    // busy is set before launching so it is already true while runRenameCheck runs.
    busy.value = true; scope.launch { runRenameCheck(vm, photo, stem, renameConfirm, status, busy) }
}

private fun onRenameConfirmClick(cMuted: Color, scope: CoroutineScope, renameConfirm: MutableState<Pair<String, Boolean>?>, busy: MutableState<Boolean>, status: MutableState<Pair<String, Color>>, vm: AppViewModel, photo: Photo, finalName: String, stem: MutableState<String>, onDone: () -> Unit) {
    // The pending confirmation is cleared before the rename is launched, so the prompt closes as
    // soon as it is clicked.
    renameConfirm.value = null; busy.value = true
    status.value = Texte.t(Res.string.status_renaming) to cMuted
    scope.launch { runRename(vm, photo, finalName, stem, status, onDone, busy) }
}

@Composable
private fun RenameConfirmButton(cMuted: Color, scope: CoroutineScope, vm: AppViewModel, photo: Photo, stem: MutableState<String>, onDone: () -> Unit, finalName: String, renameConfirm: MutableState<Pair<String, Boolean>?>, busy: MutableState<Boolean>, status: MutableState<Pair<String, Color>>) {
    // The lambda is rebuilt only when one of the listed keys changes. renameConfirm, busy and
    // status are not keys, so it keeps the holders from when it was built and reads their values
    // only on click.
    val onClick = remember(cMuted, scope, vm, photo, stem, onDone, finalName) { { onRenameConfirmClick(cMuted, scope, renameConfirm, busy, status, vm, photo, finalName, stem, onDone) } }
    TextButton(onClick = onClick) { renameConfirmLabel() }
}

@Composable
private fun RenameCancelButton(renameConfirm: MutableState<Pair<String, Boolean>?>) {
    // With no keys, this lambda is built once and always clears the renameConfirm holder passed on
    // first composition.
    val onClick = remember { { setRenameConfirm(renameConfirm, null) } }
    TextButton(onClick = onClick) { renameCancelLabel() }
}

@Composable
private fun RenamePreview(photo: Photo, finalName: String, collision: Boolean) {
    Column {
        Text(stringResource(Res.string.rename_arrow, photo.file), color = MpdMuted, fontSize = 14.sp)
        Text(finalName, color = MpdText, fontSize = 15.sp)
        // The collision note shows only when collision is true.
        if (collision) Text(stringResource(Res.string.rename_collision), color = MpdGoldLt, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
