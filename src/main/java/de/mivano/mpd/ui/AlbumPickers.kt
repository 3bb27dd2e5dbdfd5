/*
 * Compose dialogs for adding content to the album open in the view model: its unassigned media,
 * other unassigned files in its folder, GPX tours, and photos from other albums in the same space,
 * plus a row composable for one tour. Each dialog returns without drawing anything when no album
 * is open. It fetches its list in a LaunchedEffect through vm.api with vm.baseUrl and shows a
 * spinner while that list is still null. Picks are reported through callbacks. Rows and cells for
 * the folder-file, tour and mixed pickers come from item-content helpers, which receive this
 * file's state holders as arguments.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.api.UnassignedFile
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_back
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.common_load_failed
import de.mivano.mpd.shared.res.media_add_media
import de.mivano.mpd.shared.res.media_all_in_album
import de.mivano.mpd.shared.res.media_pending
import de.mivano.mpd.shared.res.video
import de.mivano.mpd.shared.res.view_add
import de.mivano.mpd.shared.res.view_add_file
import de.mivano.mpd.shared.res.view_add_other
import de.mivano.mpd.shared.res.view_add_tour
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Lists the open album's unassigned files as a thumbnail grid. Picking one removes it
 * from the list and hands it to [onPick].
 */
@Composable
fun AddMediaDialog(
    vm: AppViewModel,
    imageLoader: ImageLoader,
    onDismiss: () -> Unit,
    onPick: (UnassignedFile) -> Unit,
) {
    // With no open album the composable emits nothing and returns, and onDismiss is not called.
    val album = vm.openAlbum ?: return
    // Keyed on the album name, so a different album resets the list to null and the dialog shows
    // loading instead of the previous album's files; null means not loaded yet, which is distinct
    // from an empty list.
    var files by remember(album.summary.name) { mutableStateOf<List<UnassignedFile>?>(null) }
    var error by remember(album.summary.name) { mutableStateOf<String?>(null) }
    // The effect reruns when the album name changes. On failure it stores the message, or the
    // exception's simple class name when there is no message, so the error branch always has text
    // to show.
    LaunchedEffect(album.summary.name) {
        runCatching { vm.api.unassignedMedia(vm.baseUrl, album.summary.space, album.summary.name) }
            .onSuccess { files = it }
            .onFailure { error = it.message ?: it.javaClass.simpleName }
    }

    // Close is the only button. Picking happens by tapping a thumbnail and does not dismiss the
    // dialog, so several files can be picked in a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_close)) } },
        title = { Text(stringResource(Res.string.media_add_media)) },
        text = {
            when {
                // The error test must come first: after a failure files stays null, so the loading
                // branch would otherwise show the spinner forever. The elvis is needed because a
                // delegated var cannot be smart-cast.
                error != null -> Text(stringResource(Res.string.common_load_failed, error ?: ""), color = MpdRed)
                files == null -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The non-null assertions from here on hold because the branch above has already
                // taken the null case.
                files!!.isEmpty() -> Text(stringResource(Res.string.media_all_in_album), color = MpdMuted)
                else -> Column {
                    // The count is passed twice, once to choose the plural form and once as the
                    // format argument; 3 files picks the plural form and fills in 3.
                    Text(pluralStringResource(Res.plurals.media_pending, files!!.size, files!!.size),
                        fontSize = 13.sp, color = MpdMuted, modifier = Modifier.padding(bottom = 8.dp))
                    // Adaptive cells fit as many columns of at least 88dp as possible, so a 300dp
                    // width gives 3 columns of 100dp. The fixed height bounds the lazy grid inside
                    // the dialog.
                    LazyVerticalGrid(GridCells.Adaptive(88.dp), Modifier.fillMaxWidth().height(380.dp)) {
                        // Keys are file names, so each name must be unique in the list. A tap
                        // first removes the file from the local list by name and then calls
                        // onPick; the server list is not fetched again.
                        items(files!!, key = { it.file }) { f ->
                            Box(Modifier.padding(3.dp).aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                                .background(Color.Black)
                                .clickable { files = files!!.filterNot { it.file == f.file }; onPick(f) },
                                contentAlignment = Alignment.Center) {
                                // The thumbnail URL is baseUrl followed by the "sm" thumbnail
                                // path, cropped to fill the square cell.
                                AsyncImage(
                                    model = vm.baseUrl +
                                        MpdApi.thumbnailPath(album.summary.space, album.summary.name, f.file, "sm"),
                                    contentDescription = f.file, imageLoader = imageLoader,
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                // Only entries whose type is exactly "video" get the centred play
                                // badge.
                                if (f.type == "video") {
                                    Box(Modifier.size(30.dp).background(Color.Black.copy(0.55f), CircleShape),
                                        contentAlignment = Alignment.Center) {
                                        Icon(MpdIcons.play, stringResource(Res.string.video),
                                            Modifier.size(16.dp), tint = Color.White)
                                    }
                                }
                                // The file name sits in a translucent bar along the bottom, cut to
                                // one ellipsized line.
                                Text(f.file,
                                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                                        .background(Color.Black.copy(0.5f)).padding(horizontal = 4.dp, vertical = 2.dp),
                                    color = Color.White, fontSize = 9.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Dateien aus dem Album-Ordner, die noch in keinem Element stehen (Foto, Video, Dokument, Audio, Tour). */
@Composable
fun AddFolderFileDialog(vm: AppViewModel, onDismiss: () -> Unit, onPick: (UnassignedFile) -> Unit) {
    // As in AddMediaDialog, nothing is drawn when no album is open.
    val album = vm.openAlbum ?: return
    // The list is held as a MutableState object rather than a delegated var so the holder itself
    // can be passed to folderFileItem. Unlike AddMediaDialog, the remember is not keyed on the
    // album.
    val files = remember { mutableStateOf<List<UnassignedFile>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The request passes "files" as its last argument. On failure only the exception message is
    // kept.
    LaunchedEffect(album.summary.name) {
        runCatching { vm.api.unassignedFiles(vm.baseUrl, album.summary.space, album.summary.name, "files") }
            .onSuccess { files.value = it }.onFailure { error = it.message }
    }
    // LoadState receives the error, the list, an emptiness test and separate slots for the empty,
    // error, loading and list content.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_close)) } },
        title = { Text(stringResource(Res.string.view_add_file)) },
        text = {
            LoadState(error, files.value, { it.isEmpty() }, empty = { Text(stringResource(Res.string.media_all_in_album), color = MpdMuted) },
                errorContent = { Text(stringResource(Res.string.common_load_failed, it), color = MpdRed) },
                loading = { CircularProgressIndicator() }) { liste ->
                LazyColumn(Modifier.fillMaxWidth().height(380.dp)) {
                    // The icon follows the entry's type; any unlisted type falls back to the
                    // camera icon.
                    items(liste.size) { i ->
                        val icon = when (liste[i].type) {
                            "video" -> MpdIcons.video; "document" -> MpdIcons.document; "audio" -> MpdIcons.audio
                            "tour" -> MpdIcons.tour; else -> MpdIcons.camera
                        }
                        // folderFileItem returns a function that is called right away with this
                        // item scope and the index.
                        folderFileItem(liste, onPick, files, icon)(this, i)
                    }
                }
            }
        },
    )
}

/** Eine Tour als Zeile; [contained] markiert Touren, die schon im Album-Ordner liegen. */
@Composable
fun TourRow(t: TourListEntry, contained: Boolean, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple follows the rounded corners.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tour icon is gold when the tour is already in the album folder and muted otherwise.
        Icon(MpdIcons.tour, null, Modifier.padding(end = 10.dp).size(20.dp), tint = if (contained) MpdGoldLt else MpdMuted)
        Column(Modifier.weight(1f)) {
            // A blank label falls back to the file name.
            Text(t.label.ifBlank { t.filename }, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Missing parts are dropped: a blank date, a null distance and a null duration. With a
            // blank date, a distance of 12.345 and a duration of "2:10", the line reads "12.3 km ·
            // 2:10". The format uses the default locale, so the decimal separator can be a comma.
            val info = listOfNotNull(t.date.takeIf { it.isNotBlank() }, t.dist?.let { "%.1f km".format(it) }, t.duration).joinToString(" · ")
            // When every part is missing, no second line is drawn.
            if (info.isNotEmpty()) Text(info, fontSize = 11.sp, color = MpdMuted)
        }
        if (contained) Icon(MpdIcons.check, null, Modifier.size(14.dp), tint = MpdGoldLt)
    }
}

/** Tour aus der Tour-Liste des Servers (wird bei Bedarf in den Album-Ordner kopiert) oder aus dem Ordner wählen. */
@Composable
fun AddTourDialog(vm: AppViewModel, onDismiss: () -> Unit, onPicked: (String) -> Unit) {
    // Nothing is drawn without an open album.
    val album = vm.openAlbum ?: return
    val scope = rememberCoroutineScope()
    var tours by remember { mutableStateOf<List<TourListEntry>?>(null) }
    // folderFiles, status and statusIsError are state holders so AddTourItemContent can read and
    // update them.
    val folderFiles = remember { mutableStateOf<Set<String>>(emptySet()) }
    val status = remember { mutableStateOf("") }
    val statusIsError = remember { mutableStateOf(false) }
    LaunchedEffect(album.summary.name) {
        // The folder GPX names are loaded before the server tours, so a failure in the first call
        // means the tours are never requested.
        runCatching {
            // Converting to a set lets the folder-only filter below compare names.
            folderFiles.value = vm.api.gpxFiles(vm.baseUrl, album.summary.space, album.summary.name).toSet()
            // Setting tours to an empty list on failure ends the spinner, so only the red status
            // text remains.
            tours = vm.api.tours(vm.baseUrl)
        }.onFailure { status.value = it.message ?: ""; statusIsError.value = true; tours = emptyList() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_close)) } },
        title = { Text(stringResource(Res.string.view_add_tour)) },
        text = {
            Column {
                // The status line is shown above the list only when it is non-empty, in red for
                // errors and muted otherwise.
                if (status.value.isNotEmpty()) Text(status.value, color = if (statusIsError.value) MpdRed else MpdMuted, fontSize = 13.sp)
                // The local copy allows a smart cast of the delegated var after the null check.
                val liste = tours
                if (liste == null) CircularProgressIndicator()
                else LazyColumn(Modifier.fillMaxWidth().height(380.dp)) {
                    // Tours that lie only in the album folder come first; they need no copy.
                    val nurOrdner = folderFiles.value.filter { f -> liste.none { it.filename == f } }.sorted()
                    // The folder-only names are sorted alphabetically and recomputed on each
                    // recomposition from the current folderFiles.
                    items(nurOrdner.size) { AddTourSecondItemContent(nurOrdner, onPicked, onDismiss)(this, it) }
                    items(liste.size) {
                        // Server tours follow, and each row receives the coroutine scope and all
                        // three state holders.
                        AddTourItemContent(liste, scope, vm, album, onPicked, onDismiss, folderFiles, status, statusIsError)(this, it)
                    }
                }
            }
        },
    )
}

/** Fotos aus anderen Alben wählen: erst ein Album, dann die Fotos darin; [onPick] erhält (Album, Datei) je Auswahl. */
@Composable
fun MixedPickerDialog(vm: AppViewModel, imageLoader: ImageLoader, onDismiss: () -> Unit, onPick: (List<Pair<String, String>>) -> Unit) {
    // Nothing is drawn without an open album.
    val album = vm.openAlbum ?: return
    // The selection is a set, so picking the same pair twice keeps one entry. It lives outside the
    // browsed album, so picks from several albums accumulate.
    val selection = remember { mutableStateOf<Set<Pair<String, String>>>(emptySet()) }
    // Null means the album list is shown; non-null means the photos of that album are shown.
    val browsing = remember { mutableStateOf<AlbumSummary?>(null) }
    var albums by remember { mutableStateOf<List<AlbumSummary>?>(null) }
    var photos by remember { mutableStateOf<List<PdxElement>?>(null) }
    // Runs once. A failed request yields an empty list rather than an error, and the filter keeps
    // albums from the same space other than the open one.
    LaunchedEffect(Unit) {
        albums = runCatching { vm.api.albums(vm.baseUrl) }.getOrDefault(emptyList())
            .filter { it.space == album.summary.space && it.name != album.summary.name }
    }
    val b = browsing.value
    // Resetting photos to null on each change of the browsed album shows the spinner instead of
    // the previous album's photos.
    LaunchedEffect(b) {
        photos = null
        // Only photo elements that have a file and a null sourceAlbum are offered.
        if (b != null) photos = runCatching { vm.api.album(vm.baseUrl, b.space, b.name).content.elements }.getOrDefault(emptyList())
            .filter { it.type == "photo" && it.file != null && it.sourceAlbum == null }
    }
    // Add stays disabled until something is selected; it passes the selection as a list and then
    // dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = selection.value.isNotEmpty(), onClick = { onPick(selection.value.toList()); onDismiss() }) {
                Text(stringResource(Res.string.view_add))
            }
        },
        dismissButton = {
            TextButton(onClick = { if (b != null) browsing.value = null else onDismiss() }) {
                // While an album is being browsed, this button reads Back and returns to the album
                // list instead of cancelling.
                Text(stringResource(if (b != null) Res.string.common_back else Res.string.common_cancel))
            }
        },
        title = { Text(b?.title?.ifBlank { b.name } ?: stringResource(Res.string.view_add_other)) },
        text = {
            val items: List<Any?>? = if (b == null) albums else photos
            val content = MixedPickerItemContent(items.orEmpty(), selection, browsing, vm, imageLoader)
            when {
                // Null covers both the album list still loading and the photos of the browsed
                // album still loading.
                items == null -> CircularProgressIndicator()
                // Albums appear as rows and photos as a grid of adaptive 88dp cells. Both are
                // drawn by the same content function over a List<Any?>.
                b == null -> LazyColumn(Modifier.fillMaxWidth().height(380.dp)) { items(items.size) { content(this, it) } }
                else -> LazyVerticalGrid(GridCells.Adaptive(88.dp), Modifier.fillMaxWidth().height(380.dp)) {
                    items(items.size) { content(this, it) }
                }
            }
        },
    )
}
