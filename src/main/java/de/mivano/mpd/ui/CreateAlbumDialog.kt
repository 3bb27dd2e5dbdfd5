/*
 * Creates an album in two steps, first picking a folder that has no album yet and then a cover
 * image from it, or through a form that creates an empty album from just a name. Two state values,
 * chosenFolder and emptyMode, decide which body is shown (FolderStep, CoverStep or
 * EmptyAlbumForm), which title is shown and what the back/cancel button does. They are never both
 * set, because empty mode can only be entered while no folder is chosen and a folder can only be
 * picked from the folder list. Folder candidates are requested once through the view model when
 * the dialog enters composition, and CoverStep fetches a folder's files itself. Closing is done
 * only by clearing vm.createAlbumOpen, and error strings are shown through vm.meldung.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumFileEntry
import de.mivano.mpd.api.FolderCandidate
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.cover_title
import de.mivano.mpd.shared.res.create_all_have_album
import de.mivano.mpd.shared.res.create_btn
import de.mivano.mpd.shared.res.create_creating
import de.mivano.mpd.shared.res.create_creating_short
import de.mivano.mpd.shared.res.create_empty_hint
import de.mivano.mpd.shared.res.create_empty_title
import de.mivano.mpd.shared.res.create_scanning
import de.mivano.mpd.shared.res.create_target
import de.mivano.mpd.shared.res.create_title
import de.mivano.mpd.shared.res.common_back
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.rename_hint_label
import de.mivano.mpd.shared.res.space_personal
import de.mivano.mpd.shared.res.space_shared
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

/** Dialog zum Anlegen eines Albums: 1) Ordner wählen, 2) Cover wählen.
 *  Alternativ kann ein leeres Album ohne Cover/Ordner angelegt werden. */
@Composable
fun CreateAlbumDialog(vm: AppViewModel, who: WhoAmI, imageLoader: ImageLoader) {
    // Gewählter Ordner (null = Auswahl-Schritt).
    var chosenFolder by remember { mutableStateOf<FolderCandidate?>(null) }
    // Alternativ zum Coverstep: leeres Album ohne Cover/Ordner anlegen.
    var emptyMode by remember { mutableStateOf(false) }
    // Ordner-Kandidaten laden.
    LaunchedEffect(Unit) { vm.loadFolderCandidates() }

    // Remembered per vm so the same lambda is reused across recompositions; it is shared by the
    // dialog's outside dismissal and the cancel branch below.
    val onDismiss = remember(vm) { { vm.createAlbumOpen = false } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Wechsel in den Leer-Album-Modus, nur im Ordner-Auswahl-Schritt.
            if (!emptyMode && chosenFolder == null) {
                // Clicking sets emptyMode, which makes the condition above false, so this button
                // disappears once the form is shown.
                TextButton(onClick = { emptyMode = true }) {
                    Text(stringResource(Res.string.create_empty_title))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = {
                if (chosenFolder != null) {
                    // Von Cover-Schritt zurück zur Ordnerauswahl.
                    chosenFolder = null
                } else if (emptyMode) {
                    // chosenFolder is already null here, so leaving empty mode lands back on the
                    // folder list.
                    emptyMode = false
                } else {
                    // Only from the plain folder list does this button close the dialog; from the
                    // other steps it acts as a back button.
                    onDismiss()
                }
            }) {
                // The label follows the same branches as the click handler: Back whenever there is
                // a step to return to, Cancel otherwise.
                Text(
                    if (chosenFolder != null || emptyMode)
                        stringResource(Res.string.common_back)
                    else
                        stringResource(Res.string.common_cancel)
                )
            }       },
        title = {
            Text(when {
                emptyMode -> stringResource(Res.string.create_empty_title)
                // The !! relies on the null check in this branch; the picked folder's name is
                // inserted into the cover_title format string.
                chosenFolder != null -> stringResource(Res.string.cover_title, chosenFolder!!.folderName)
                else -> stringResource(Res.string.create_title)
            })
        },
        text = {
            when {
                // The body uses the same precedence as the title; picking a folder in FolderStep
                // sets chosenFolder, which recomposes the dialog into CoverStep.
                emptyMode -> EmptyAlbumForm(vm, who)
                // Only a non-null string is shown as a message; a null argument triggers nothing
                // in this dialog.
                chosenFolder != null -> CoverStep(vm, imageLoader, chosenFolder!!) { errorOrNull ->
                    if (errorOrNull != null) {
                        vm.meldung(errorOrNull)
                    }
                }
                else -> FolderStep(vm, imageLoader) { folder -> chosenFolder = folder }
            }
        },
    )
}

// ── Schritt 1: Ordnerauswahl ────════════════════════════════════════════════════════════════

@Composable
private fun FolderStep(vm: AppViewModel, imageLoader: ImageLoader, onPick: (FolderCandidate) -> Unit) {
    val c = Mpd.colors
    val folders = vm.folderCandidates
    when {
        // An error takes precedence over any loaded list and is rendered through toString.
        vm.folderCandidatesError != null -> {
            Text(vm.folderCandidatesError.toString(), color = MpdRed)
        }
        // Noch nicht geladen — Ordner werden gescannt.
        folders == null -> {
            // A null list means the candidates have not arrived yet, so a small spinner with the
            // scanning text is shown.
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp)); Spacer(Modifier.width(12.dp))
                Text(stringResource(Res.string.create_scanning), color = c.muted)
            }
        }
        // Geladen, aber keine Ordner ohne Album.
        folders.isEmpty() -> {
            // Loaded but empty means every folder already has an album.
            Text(stringResource(Res.string.create_all_have_album), color = c.muted)
        }
        else -> LazyColumn(modifier = Modifier.height(400.dp)) {
            // Keys combine space and folder name, e.g. "shared/Urlaub", so equally named folders
            // in the personal and shared spaces stay distinct items.
            items(folders, key = { "${it.space}/${it.folderName}" }) { folder ->
                folderStepItem(
                    folder = folder,
                    onPick = onPick,
                    vm = vm,
                    imageLoader = imageLoader,
                    colors = c,
                )
            }
        }
    }
}


// ── Schritt 2: Cover-Auswahl ──────────────────────────────────────
@Composable
private fun CoverStep(vm: AppViewModel, imageLoader: ImageLoader,
                      folder: FolderCandidate, onError: (String?) -> Unit) {
    val c = Mpd.colors
    // Dateien des Ordners; nur Einträge mit Vorschaubild werden angezeigt.
    var files by remember { mutableStateOf<List<AlbumFileEntry>?>(null) }
    // Holds the message of a failed file fetch; once set it replaces the whole step.
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }   // true, während das Album angelegt wird

    // Keyed on folder, so a different folder restarts the fetch. Entries with a blank thumbnail
    // are dropped, so a folder without previews gives an empty grid rather than a spinner.
    LaunchedEffect(folder) {
        runCatching { vm.api.albumFiles(vm.baseUrl, folder.space, folder.folderName) }
            .onSuccess { r -> files = r.files.filter { it.thumbnail.isNotBlank() } }
            .onFailure { error = it.message }
    }

    when {
        // The error is checked before creating, so a failure message stays visible even while an
        // item reports that creation is running.
        error != null -> Text(error!!, color = MpdRed)
        // While an item has switched creating on, this spinner replaces the grid, so no second
        // cover can be picked during the request.
        creating ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp)); Spacer(Modifier.width(12.dp))
                Text(stringResource(Res.string.create_creating), color = c.muted)
            }
        // Files not fetched yet.
        files == null -> {
            CircularProgressIndicator(Modifier.size(24.dp))
        }
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(88.dp),
            modifier = Modifier.fillMaxWidth().height(400.dp),
        ) {
            // Each item gets the current creating flag and a setter, which is how a click on a
            // cover switches the whole step into the creating state.
            items(files!!, key = { it.filename }) { file ->
                coverStepItem(
                    file = file,
                    vm = vm,
                    folder = folder,
                    onError = onError,
                    imageLoader = imageLoader,
                    creating = creating,
                    onCreatingChange = { creating = it },
                )
            }
        }
    }
}


// ── Leeres Album (ohne Cover, ohne Ordner) ────────────────────────────────────
/** Formular zur Anlage eines leeren Albums (ohne Cover/Ordner).
 *  Raumwahl nur für Admins; Admin→shared, sonst personal. */
@Composable
private fun EmptyAlbumForm(vm: AppViewModel, who: WhoAmI) {
    val c = Mpd.colors
    var name by remember { mutableStateOf("") }
    // Only the exact role string "admin" may choose the target space.
    val canShared = who.role == "admin"
    // Admins start with shared; everyone else stays on personal, because they never see the picker
    // below.
    var space by remember { mutableStateOf(if (canShared) "shared" else "personal") }
    var creating by remember { mutableStateOf(false) }

    Column {
        Text(stringResource(Res.string.create_empty_hint), color = c.muted, fontSize = 13.sp)
        OutlinedTextField(
            value = name, onValueChange = { name = it },
            label = { Text(stringResource(Res.string.rename_hint_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        )
        // Raumwahl — nur für Admins.
        if (canShared) {
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(Res.string.create_target), Modifier.padding(end = 10.dp), color = c.text)
                // Two fixed choices; the one equal to space is drawn in bold, e.g. after clicking
                // personal, only that label is bold.
                listOf(
                    Triple("shared", MpdIcons.users, stringResource(Res.string.space_shared)),
                    Triple("personal", MpdIcons.lockClosed, stringResource(Res.string.space_personal)),
                ).forEach { (key, icon, title) ->
                    TextButton(onClick = { space = key }) {
                        // LocalContentColor makes the icon and label take the TextButton's own
                        // content color, including its disabled color.
                        IconLabel(
                            icon,
                            title,
                            color = LocalContentColor.current,
                            fontWeight = if (space == key) FontWeight.Bold else FontWeight.Normal,
                            iconSize = 16.dp,
                            gap = 6.dp,
                        )
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            // The weighted spacer pushes the create button to the right edge.
            Spacer(Modifier.weight(1f))
            // Enabled only for a non-blank name and no request in flight, which blocks double
            // submits; the name is trimmed, so "  Urlaub " is sent as "Urlaub".
            TextButton(
                enabled = name.isNotBlank() && !creating,
                onClick = {
                    creating = true
                    vm.createEmptyAlbumUi(space, name.trim()) { err ->
                        creating = false
                        // The callback always clears creating; only an error is reported here, a
                        // success triggers nothing further in this form.
                        if (err != null) vm.meldung(err)
                    }
                },
            ) { Text(if (creating) stringResource(Res.string.create_creating_short) else stringResource(Res.string.create_btn)) }
        }
    }
}
