/*
 * Renders an open album as a lazy list of layout blocks: albumBlocks packs each run of consecutive
 * photos and videos into rows of equal height, and every other element becomes a block of its own.
 * AlbumViewScreen holds the screen-local state: which dialog or menu is open, the anchor element
 * for insertions, and the link or document being viewed. It hands every change to the
 * AppViewModel, and vm.isEditMode switches the header and the tiles between viewing and editing.
 * MediaTile, ElementView and the editors below each draw a single element. The dialogs at the end
 * gather input and call back into the view model, with addAfter as the insertion anchor.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.OpenAlbum
import de.mivano.mpd.SaveState
import de.mivano.mpd.api.MapPin
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.ui.karte.GeoPunkt
import de.mivano.mpd.ui.karte.KachelEbene
import de.mivano.mpd.ui.karte.KachelKarte
import de.mivano.mpd.ui.karte.KartenLinie
import de.mivano.mpd.ui.karte.KartenPin
import de.mivano.mpd.ui.karte.KartenZustand
import de.mivano.mpd.setAlbumCover
import de.mivano.mpd.shared.res.*
import de.mivano.mpd.ui.theme.Mpd
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Each text style key is paired with its label; the key is what setTextStyle stores. TextBlockView
 * gives heading, quote, info and note their own look, and any other key, including null, falls to
 * the plain default branch.
 */
private val TEXT_STYLES = listOf(
    "default" to Res.string.stats_style_default, "heading" to Res.string.stats_style_heading,
    "quote" to Res.string.stats_style_quote, "info" to Res.string.stats_style_info, "note" to Res.string.stats_style_note,
)
/**
 * The raw key doubles as the pill label in both separator editors, and "line" is what they assume
 * when elem.style is null.
 */
private val SEPARATOR_STYLES = listOf("line", "bold", "dashed", "dots", "space")

/** Fotos und Videos in Folge werden zu Zeilen gleicher Höhe ([zielHoehe] dp) über die Breite [breiteDp]
 *  gesetzt; alle anderen Elemente stehen einzeln. Ein einzelnes Foto bleibt [Block.SinglePhoto]. */
internal fun albumBlocks(elements: List<PdxElement>, breiteDp: Float, zielHoehe: Float = 220f): List<Block> {
    // Finished blocks, kept in the same order as the input elements.
    val out = mutableListOf<Block>()
    // The current run of consecutive photos and videos. It is emptied by flush whenever a
    // non-media element or the end of the list is reached.
    val lauf = mutableListOf<PdxElement>()
    // Greedy row packing. Example: width 360, target 220, ratios 1.5, 1.0, 0.75. After the first
    // tile 1.5*220=330 < 360, so the row stays open. After the second, 2.5*220=550 ≥ 360, so the
    // row closes at height 144 with widths 216 and 144. The third tile is left over alone and
    // becomes a SinglePhoto.
    fun flush() {
        var zeile = mutableListOf<PdxElement>()
        for (e in lauf) {
            zeile += e
            // summe is the total width-per-height ratio of the open row. Because the test below
            // also requires at least two tiles, a single very wide tile never closes a row alone
            // and always takes the next tile with it.
            val summe = zeile.sumOf { it.aspectRatio.toDouble() }.toFloat()
            // Full row: its height makes the tiles fill the width exactly.
            if (summe * zielHoehe >= breiteDp && zeile.size > 1) {
                val h = breiteDp / summe
                // Since summe*zielHoehe ≥ breiteDp when this runs, h is never above zielHoehe, so
                // full rows only shrink from the target height.
                out += Block.PhotoRow(zeile.map { RowItem(it, it.aspectRatio * h) }, h)
                // The next tiles start a new, empty row.
                zeile = mutableListOf()
            }
        }
        // Leftovers that never reached the width threshold: one tile becomes a SinglePhoto with no
        // height (the screen then uses 320 dp). Two or more keep the target height, so this last
        // row is narrower than the width.
        if (zeile.size == 1) out += Block.SinglePhoto(zeile[0], null)
        else if (zeile.isNotEmpty()) out += Block.PhotoRow(zeile.map { RowItem(it, it.aspectRatio * zielHoehe) }, zielHoehe)
        // flush also runs before every non-media element when the run is already empty, and then
        // adds nothing.
        lauf.clear()
    }
    // Flushing before adding the generic block keeps media rows and other elements in their
    // original order.
    for (e in elements) if (e.type == "photo" || e.type == "video") lauf += e else { flush(); out += Block.Generic(e) }
    // Emits the run of media that ends the list, if any.
    flush()
    return out
}

/**
 * Lists the ids of every element inside a block. The scroll-to-target effect uses it to find which
 * list index holds a given element.
 */
private fun Block.ids(): List<String> = when (this) {
    is Block.PhotoRow -> items.map { it.elem.id }
    is Block.SinglePhoto -> listOf(elem.id)
    is Block.Generic -> listOf(elem.id)
}

/** Das geöffnete Album: Kopfzeile mit Bearbeiten/Speichern, darunter die Elemente der Seite. */
@Composable
fun AlbumViewScreen(vm: AppViewModel, album: OpenAlbum, imageLoader: ImageLoader) {
    // Used only to show the snackbar after an element is removed.
    val scope = rememberCoroutineScope()
    // Shared by the LazyColumn and the scroll-to-search-hit effect.
    val listState = rememberLazyListState()
    // A single drag state is shared by every DragTileBox and by the DragOverlay drawn on top.
    val drag = remember { AlbumDragState() }
    val edit = vm.isEditMode
    // Key of the open add/manage dialog, matched by the when block at the end; null means no
    // dialog.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Insertion anchor passed to every add action. The header "+" sets it to null, and an
    // element's "add below" sets it to that element's id.
    var addAfter by remember { mutableStateOf<String?>(null) }
    var addMenu by remember { mutableStateOf(false) }
    var moreMenu by remember { mutableStateOf(false) }
    // Element whose link is being edited, set from ElementView in edit mode.
    var linkEdit by remember { mutableStateOf<PdxElement?>(null) }
    // Element and resolved URL shown in DocumentTextDialog.
    var textDoc by remember { mutableStateOf<Pair<PdxElement, String?>?>(null) }
    // Shared dismiss action for the dialogs chosen by the dialog key.
    val schliessen = { dialog = null }

    // The Box lets the drag overlay and the snackbar float above the screen.
    Box(Modifier.fillMaxSize()) {
        MpdScreen(stringResource(Res.string.common_back), onClose = { vm.closeAlbum() }, header = {
            if (edit) MetaEditRow(vm, album, Modifier.weight(1f))
            else Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                ScreenTitle(album.title)
                // A year of 0 or less means the album has no year, so nothing is shown.
                if (album.summary.year > 0) Text("  ${album.summary.year}", color = MpdMuted, fontSize = 14.sp)
            }
            SaveStateLabel(vm)
            if (edit) {
                TextButton(onClick = { vm.undo() }, enabled = vm.canUndo) { Text(stringResource(Res.string.common_undo)) }
                TextButton(onClick = { vm.redo() }, enabled = vm.canRedo) { Text(stringResource(Res.string.view_redo)) }
                // Enabled only for Unsaved or Error. Idle, Saving and Saved leave it disabled.
                TextButton(onClick = { vm.saveNow() }, enabled = vm.saveState == SaveState.Unsaved || vm.saveState == SaveState.Error) {
                    Text(stringResource(Res.string.view_save_now))
                }
                Box {
                    // Opening from the header clears addAfter, so the add actions receive no
                    // anchor element.
                    TextButton(onClick = { addAfter = null; addMenu = true }) { Text("+ " + stringResource(Res.string.view_add)) }
                    DropdownMenu(addMenu, { addMenu = false }) {
                        // Each entry closes the menu before running its action.
                        val eintrag = @Composable { res: StringResource, aktion: () -> Unit ->
                            DropdownMenuItem(text = { Text(stringResource(res)) }, onClick = { addMenu = false; aktion() })
                        }
                        eintrag(Res.string.media_add_media) { dialog = "media" }
                        // Text is the only entry added at once, without a dialog.
                        eintrag(Res.string.view_add_text) { vm.addTextElement(addAfter) }
                        eintrag(Res.string.view_add_separator) { dialog = "separator" }
                        eintrag(Res.string.view_add_link) { dialog = "link" }
                        eintrag(Res.string.view_add_file) { dialog = "file" }
                        eintrag(Res.string.view_add_tour) { dialog = "tour" }
                        eintrag(Res.string.view_add_map) { dialog = "map" }
                        eintrag(Res.string.view_add_other) { dialog = "other" }
                    }
                }
                // Done leaves edit mode. That disposes MetaEditRow, whose disposal handler commits
                // title and year.
                TextButton(onClick = { vm.toggleEditMode() }) { Text(stringResource(Res.string.done)) }
            } else {
                // Read-only albums never offer editing.
                if (!album.readOnly) TextButton(onClick = { vm.toggleEditMode() }) { Text(stringResource(Res.string.lb_edit)) }
                IconButton(onClick = { dialog = "calendar" }) {
                    Icon(MpdIcons.calendar, stringResource(Res.string.view_calendar), tint = MpdText)
                }
            }
            Box {
                // The overflow menu is shown in both modes.
                IconButton(onClick = { moreMenu = true }) { Icon(MpdIcons.moreVert, stringResource(Res.string.common_more), tint = MpdText) }
                DropdownMenu(moreMenu, { moreMenu = false }) {
                    // A leading checkmark shows whether locked elements are currently visible.
                    DropdownMenuItem(text = { Text((if (album.showLocked) "✓ " else "") + stringResource(Res.string.view_show_locked)) },
                        onClick = { moreMenu = false; vm.toggleShowLocked() })
                    // Backups and album deletion are offered only for albums that are not
                    // read-only.
                    if (!album.readOnly) {
                        DropdownMenuItem(text = { Text(stringResource(Res.string.backups_title)) }, onClick = { moreMenu = false; dialog = "backups" })
                        DropdownMenuItem(text = { Text(stringResource(Res.string.delete_album_title), color = MpdRed) },
                            onClick = { moreMenu = false; dialog = "delete" })
                    }
                }
            }
        }) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Subtracts 24 dp to match the 12 dp content padding on each side of the
                // LazyColumn, so full photo rows span exactly the usable width.
                val breite = maxWidth.value - 24f
                // In view mode, locked elements are hidden unless showLocked is on. Edit mode
                // shows all of them.
                val sichtbar = album.elements.filter { edit || album.showLocked || !it.locked }
                // Blocks are recomputed only when the visible elements or the width change.
                val blocks = remember(sichtbar, breite) { albumBlocks(sichtbar, breite) }
                // Sprung zum Suchtreffer: hinscrollen; Blöcke darüber können beim Laden noch wachsen (die
                // Strecke einer Tour), so bleibt er im Blick, bis der Nutzer selbst scrollt; dann vergessen.
                val ziel = vm.pendingScrollElementId
                // Restarts whenever the target or the blocks change, for example when blocks above
                // the target change.
                LaunchedEffect(ziel, blocks) {
                    // i is -1 when the target is not in any visible block, such as a hidden locked
                    // element. Then nothing scrolls and the pending id is not cleared here.
                    val i = blocks.indexOfFirst { ziel in it.ids() }
                    // The finally block clears the pending id only if it still equals this target,
                    // so a newer target set in the meantime survives. It also runs when the effect
                    // is cancelled.
                    if (ziel != null && i >= 0) try {
                        listState.scrollToItem(i)
                        // Keeps watching layout changes until the user starts scrolling. takeWhile
                        // then ends the collection, and with it the effect.
                        snapshotFlow { listState.layoutInfo }.takeWhile { !listState.isScrollInProgress }.collect { info ->
                            val t = info.visibleItemsInfo.firstOrNull { it.index == i }
                            // Scrolls again if the target is not laid out, or if it starts below
                            // the top while its bottom runs past the viewport end (&& binds before
                            // ||).
                            if (t == null || t.offset > 0 && t.offset + t.size > info.viewportEndOffset) listState.requestScrollToItem(i)
                        }
                    } finally { if (vm.pendingScrollElementId == ziel) vm.pendingScrollElementId = null }
                }
                // Items are keyed by block.key so each row keeps its identity when blocks are
                // rebuilt.
                LazyColumn(Modifier.fillMaxSize().testTag("album-elements"), listState,
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The per-element menu exists only in edit mode. A removal launches the
                    // snackbar that offers to undo it.
                    items(blocks, key = { it.key }) { block ->
                        val menu: @Composable (PdxElement) -> Unit = { e ->
                            if (edit) ElementMenu(vm, e, onAddBelow = { addAfter = e.id; addMenu = true }) { label ->
                                scope.launch { showRemovedSnackbar(vm.snackbar, label, vm) }
                            }
                        }
                        // A SinglePhoto is drawn at its own height, or 320 dp when none is set,
                        // and aspectRatio derives its width from that height.
                        when (block) {
                            is Block.PhotoRow -> Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                                // Tiles get exactly the widths and height computed by albumBlocks.
                                // The 2 dp padding sits inside each tile and spacing is 0, so the
                                // widths still add up to the row width.
                                for (item in block.items) DragTileBox(drag, item.elem, edit, true, vm::moveElement,
                                    Modifier.width(item.widthDp.dp).height(block.heightDp.dp).padding(2.dp)) {
                                    MediaTile(vm, item.elem, imageLoader); Box(Modifier.align(Alignment.TopEnd)) { menu(item.elem) }
                                }
                            }
                            is Block.SinglePhoto -> DragTileBox(drag, block.elem, edit, false, vm::moveElement,
                                Modifier.height(block.heightDp?.dp ?: 320.dp).aspectRatio(block.elem.aspectRatio, true)) {
                                MediaTile(vm, block.elem, imageLoader); Box(Modifier.align(Alignment.TopEnd)) { menu(block.elem) }
                            }
                            is Block.Generic -> DragTileBox(drag, block.elem, edit, false, vm::moveElement, Modifier.fillMaxWidth()) {
                                // Link editing and document viewing are lifted into this screen's
                                // state, so their dialogs outlive the list item.
                                ElementView(vm, block.elem, edit, onLinkEdit = { linkEdit = it }, onTextDoc = { e, url -> textDoc = e to url })
                                Box(Modifier.align(Alignment.TopEnd)) { menu(block.elem) }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the screen so the dragged tile floats above the list.
        DragOverlay(drag, vm.baseUrl, imageLoader)
        SnackbarHost(vm.snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // ── Dialoge ──
    if (vm.emptySaveConfirmOpen) ConfirmDialog(stringResource(Res.string.view_empty_title), stringResource(Res.string.view_empty_body),
        stringResource(Res.string.ok), onDismiss = { vm.answerEmptySave(false) }) { vm.answerEmptySave(true) }
    // onDismissRequest does nothing, so the conflict dialog stays open until the user picks
    // overwrite (reload = false) or reload.
    if (vm.conflictOpen) AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = { vm.resolveConflict(reload = false) }) { Text(stringResource(Res.string.view_conflict_overwrite)) } },
        dismissButton = { TextButton(onClick = { vm.resolveConflict(reload = true) }) { Text(stringResource(Res.string.view_conflict_reload)) } },
        title = { Text(stringResource(Res.string.view_conflict_title)) },
        text = { Text(stringResource(Res.string.view_conflict_body)) },
    )
    // A file deletion is asked for first; a null file name is shown as an empty string.
    vm.pendingDelete?.let { e ->
        ConfirmDialog(stringResource(Res.string.view_delete_file), stringResource(Res.string.view_delete_file_body, e.file ?: ""),
            stringResource(Res.string.loeschen), onDismiss = { vm.cancelDeleteFile() }) { vm.performDeleteFile() }
    }
    // Keyed on the notice, so each notice is shown once and then cleared.
    vm.deleteNotice?.let { n -> LaunchedEffect(n) { vm.meldung(n); vm.clearDeleteNotice() } }
    // Unknown or null keys draw nothing. For media, addAfter moves to the id returned for the new
    // element, so several picks keep their order; a null result leaves the anchor unchanged.
    when (dialog) {
        "media" -> AddMediaDialog(vm, imageLoader, schliessen) { f -> addAfter = vm.addMediaElement(addAfter, f.file, f.type) ?: addAfter }
        "file" -> AddFolderFileDialog(vm, schliessen) { f -> vm.addFolderFile(addAfter, f.file, f.type) }
        "tour" -> AddTourDialog(vm, schliessen) { vm.addTour(addAfter, it) }
        "other" -> MixedPickerDialog(vm, imageLoader, schliessen) { picks -> picks.forEach { (a, f) -> vm.addPhotoFromOtherAlbum(addAfter, a, f) } }
        "link" -> LinkDialog(null, schliessen) { url, title, note -> vm.addLink(addAfter, url, title, note) }
        "map" -> AddMapDialog(vm, schliessen) { title, pins -> vm.addMap(addAfter, title, pins) }
        "separator" -> SeparatorDialog(schliessen) { label, style -> vm.addSeparator(addAfter, label, style) }
        "backups" -> BackupsDialog(vm, schliessen)
        "delete" -> DeleteAlbumDialog(vm, schliessen)
        "calendar" -> AlbumCalendarDialog(album.elements, schliessen)
    }
    // Editing an existing link updates it by element id.
    linkEdit?.let { e -> LinkDialog(e, { linkEdit = null }) { url, title, note -> vm.updateLink(e.id, url, title, note) } }
    textDoc?.let { (e, url) -> DocumentTextDialog(vm, e, url) { textDoc = null } }
}

@Composable
private fun SaveStateLabel(vm: AppViewModel) {
    // Idle returns from the composable before anything is drawn.
    val (text, color) = when (vm.saveState) {
        SaveState.Idle -> return
        SaveState.Unsaved -> stringResource(Res.string.view_unsaved) to MpdMuted
        SaveState.Saving -> stringResource(Res.string.status_saving) to MpdMuted
        SaveState.Saved -> stringResource(Res.string.status_saved) to MpdGreen
        // When saveError is null, only the label and a trailing space are shown.
        SaveState.Error -> (stringResource(Res.string.status_save_error) + " " + (vm.saveError ?: "")) to MpdRed
    }
    Text(text, color = color, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp).testTag("save-state"))
}

/** Titel und Jahr im Bearbeiten-Modus; übernommen beim Verlassen (MetaEditRowDispose) oder mit Enter. */
@Composable
private fun MetaEditRow(vm: AppViewModel, album: OpenAlbum, modifier: Modifier) {
    // Remembered without a key; the effect below keeps it in step with the album.
    val title = remember { mutableStateOf(album.title) }
    // A year of 0 or less shows as an empty field.
    val year = remember { mutableStateOf(album.summary.year.takeIf { it > 0 }?.toString() ?: "") }
    // A reload (or an undo) replaces the album shown: the fields follow its title and year.
    LaunchedEffect(album.title, album.summary.year) { title.value = album.title; year.value = album.summary.year.takeIf { it > 0 }?.toString() ?: "" }
    // Keyed on Unit, so disposal runs only when the row leaves composition, such as when edit mode
    // ends. It receives the live state holders and so sees the latest typed values.
    DisposableEffect(Unit) { MetaEditRowDispose(vm, title, year) }
    // Pressing Done on either field commits both title and year.
    val commit = KeyboardActions(onDone = { metaEditRowCommit(vm, title, year) })
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(title.value, { title.value = it }, Modifier.weight(1f).testTag("album-title"), singleLine = true,
            label = { Text(stringResource(Res.string.view_title)) }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = commit)
        // Keeps at most four digits, e.g. typing "20a245" yields "2024".
        OutlinedTextField(year.value, { year.value = it.filter(Char::isDigit).take(4) }, Modifier.width(96.dp).padding(start = 8.dp).testTag("album-year"),
            singleLine = true, label = { Text(stringResource(Res.string.view_year)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done), keyboardActions = commit)
    }
}

/** Foto oder Video: Vorschaubild; ein Klick öffnet die Lightbox bzw. den Systemplayer. */
@Composable
private fun MediaTile(vm: AppViewModel, elem: PdxElement, imageLoader: ImageLoader) {
    // Videos open in the player. Photos open the lightbox only if photoIndexOf finds them;
    // otherwise the click does nothing.
    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color.Black).clickable {
        if (elem.type == "video") vm.openVideo(elem) else vm.photoIndexOf(elem)?.let { vm.openLightbox(it) }
    }, contentAlignment = Alignment.Center) {
        // The URL is built even when thumb is null, but the image is requested only if a thumbnail
        // exists and the element has no error.
        val thumb = elem.thumbnails?.m
        val url = vm.baseUrl + thumb
        // Looks up the album photo at the same index; mitEditVersion is applied only when one is
        // found.
        val foto = vm.photoIndexOf(elem)?.let { vm.openAlbum?.photos?.getOrNull(it) }
        val request = ImageRequest.Builder(LocalPlatformContext.current).data(url).apply { foto?.let { mitEditVersion(vm, it, url) } }.build()
        if (thumb != null && elem.error == null) AsyncImage(request, elem.file, imageLoader, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(elem.file ?: elem.type, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(6.dp))
        if (elem.type == "video") Box(Modifier.size(36.dp).background(Color.Black.copy(0.55f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(MpdIcons.play, stringResource(Res.string.video), Modifier.size(18.dp), tint = Color.White)
        }
        // A small lock icon marks locked tiles in the corner.
        if (elem.locked) Icon(MpdIcons.lockClosed, null, Modifier.align(Alignment.BottomStart).padding(6.dp).size(16.dp), tint = Color.White)
    }
}

/** Bearbeiten-Menü (⋮) eines Elements. [onRemoved] erhält die Bezeichnung des entfernten Elements. */
@Composable
private fun ElementMenu(vm: AppViewModel, elem: PdxElement, onAddBelow: () -> Unit, onRemoved: (String) -> Unit) {
    var offen by remember { mutableStateOf(false) }
    Box {
        // The test tag carries the element id, so each menu button is distinct.
        IconButton(onClick = { offen = true }, modifier = Modifier.size(32.dp).background(Color.Black.copy(0.35f), CircleShape).testTag("menu-" + elem.id)) {
            Icon(MpdIcons.moreVert, stringResource(Res.string.common_more), Modifier.size(18.dp), tint = Color.White)
        }
        DropdownMenu(offen, { offen = false }) {
            val eintrag = @Composable { text: String, aktion: () -> Unit ->
                DropdownMenuItem(text = { Text(text) }, onClick = { offen = false; aktion() })
            }
            eintrag(stringResource(Res.string.view_add_below), onAddBelow)
            // The label toggles between lock and unlock according to the current state.
            eintrag(stringResource(if (elem.locked) Res.string.view_unlock else Res.string.view_lock)) { vm.toggleLocked(elem.id) }
            // Only photos can become the cover. A null error means success, reported with the
            // cover-set text.
            if (elem.type == "photo") eintrag(stringResource(Res.string.view_set_cover)) {
                vm.setAlbumCover(elem) { fehler -> vm.meldung(fehler ?: vm.t(Res.string.view_cover_set), fehler == null) }
            }
            // removeElement returns the removed element's label, or null; only a non-null result
            // triggers the snackbar.
            eintrag(stringResource(Res.string.view_remove)) { vm.removeElement(elem.id)?.let(onRemoved) }
            // File deletion is offered only for elements with a file that are not taken from
            // another album.
            if (elem.file != null && elem.sourceAlbum == null) eintrag(stringResource(Res.string.view_delete_file)) { vm.requestDeleteFile(elem) }
        }
    }
}

/** Alle Elemente außer Fotos und Videos. */
@Composable
private fun ElementView(vm: AppViewModel, elem: PdxElement, edit: Boolean, onLinkEdit: (PdxElement) -> Unit, onTextDoc: (PdxElement, String?) -> Unit) {
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Locked elements get a faint tinted background.
    val dimmed = if (elem.locked) Modifier.background(MpdMuted.copy(alpha = 0.12f), RoundedCornerShape(6.dp)) else Modifier
    // In edit mode, 36 dp of end padding keeps content clear of the 32 dp menu button drawn at the
    // top end.
    Column(dimmed.fillMaxWidth().padding(end = if (edit) 36.dp else 0.dp)) {
        // Only the element whose id is vm.editingElementId shows the text editor. Clicking a text
        // starts editing only in edit mode.
        when (elem.type) {
            "text" -> if (vm.editingElementId == elem.id) TextBlockEditor(vm, elem) else TextBlockView(elem, Modifier.clickable(enabled = edit) { vm.startTextEdit(elem.id) })
            "separator" -> if (edit) SeparatorEditRow(vm, elem) else {
                // A separator's label is shown only when it is not blank.
                if (!elem.label.isNullOrBlank()) Text(elem.label, color = MpdMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                SeparatorLine(elem.style ?: "line", Modifier.fillMaxWidth().height(14.dp).padding(vertical = 6.dp))
            }
            "link" -> ElementRow(MpdIcons.link, elem.title?.ifBlank { null } ?: elem.url ?: "", elem.note ?: elem.url) {
                // In edit mode a tap edits the link; otherwise it opens the URL, and runCatching
                // discards any failure to open it.
                if (edit) onLinkEdit(elem) else elem.url?.let { runCatching { uri.openUri(it) } }
            }
            "audio" -> ElementRow(MpdIcons.audio, elem.title ?: elem.file ?: "", null) {
                // Resolved inside a coroutine; a null URL plays nothing.
                scope.launch { vm.mediaUrl("audio", elem)?.let { playAudioElement(vm, it) } }
            }
            "document" -> {
                // PDFs are recognised by a case-insensitive ".pdf" extension of the file name.
                val pdf = (elem.file ?: "").lowercase().endsWith(".pdf")
                // Prefers documentUrl (relative to baseUrl) and otherwise falls back to mediaUrl
                // for "document".
                val adresse = elem.documentUrl?.let { vm.baseUrl + it } ?: vm.mediaUrl("document", elem)
                // Reset whenever the address changes.
                val kopfzeile = remember(adresse) { mutableStateOf<String?>(null) }
                // Header text is loaded only for non-PDF documents; only its first line is shown
                // as detail.
                if (!pdf) LaunchedEffect(adresse) { loadHeaderText(elem, adresse, vm, kopfzeile) }
                ElementRow(MpdIcons.document, elem.title ?: elem.file ?: "", kopfzeile.value?.lineSequence()?.firstOrNull()) {
                    // PDFs open in the PDF viewer; other documents open in DocumentTextDialog.
                    if (pdf) vm.openPdf(elem) else onTextDoc(elem, adresse)
                }
            }
            "tour" -> {
                ElementRow(MpdIcons.tour, elem.title ?: elem.file ?: "", stringResource(Res.string.view_show_text)) {
                    // The GPX URL is shown as text in the document dialog.
                    onTextDoc(elem, vm.mediaUrl("gpx", elem))
                }
                // The route is drawn only when a GPX URL can be resolved.
                vm.mediaUrl("gpx", elem)?.let { TourStrecke(vm, it) }
            }
            "map" -> {
                // Detail is the pin count plus each pin's label, or its coordinates to four
                // decimals. The row's click does nothing.
                ElementRow(MpdIcons.map, elem.title ?: stringResource(Res.string.view_add_map),
                    stringResource(Res.string.view_pins, elem.pins.size) + ": " +
                        elem.pins.joinToString(" · ") { it.label ?: "%.4f, %.4f".format(it.lat, it.lon) }) {}
                MapElementView(elem)
            }
            else -> ElementRow(MpdIcons.info, elem.file ?: elem.type, elem.type) {}
        }
    }
}

@Composable
private fun ElementRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, detail: String?, onClick: () -> Unit) {
    // The whole row is the click target.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.padding(end = 10.dp).size(20.dp), tint = MpdBlue)
        Column {
            Text(title, color = MpdText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Detail is hidden when null or blank and is capped at two lines.
            if (!detail.isNullOrBlank()) Text(detail, color = MpdMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun TextBlockView(elem: PdxElement, modifier: Modifier) {
    val text = mdLight(elem.text ?: "")
    val c = Mpd.colors
    // A null style takes the default branch.
    when (elem.style) {
        "heading" -> Text(text, modifier.fillMaxWidth().padding(top = 8.dp), color = MpdText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        "quote" -> Column(modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)) {
            Text(text, color = MpdText, fontSize = 16.sp, fontStyle = FontStyle.Italic)
            if (!elem.source.isNullOrBlank()) Text("— " + elem.source, color = MpdMuted, fontSize = 13.sp)
        }
        "info", "note" -> Text(text, modifier.fillMaxWidth().background((if (elem.style == "info") c.blue else c.gold).copy(alpha = 0.1f), RoundedCornerShape(6.dp))
            .padding(12.dp), color = MpdText, fontSize = 15.sp)
        else -> Text(text, modifier.fillMaxWidth().padding(vertical = 4.dp), color = MpdText, fontSize = 16.sp, lineHeight = 24.sp)
    }
}

/** Text-Editor: Text, Stil, Quelle bei Zitaten und Vorschläge des Companions; gespeichert beim Schließen. */
@Composable
private fun TextBlockEditor(vm: AppViewModel, elem: PdxElement) {
    val scope = rememberCoroutineScope()
    // Keyed on the element id, so switching to another text element starts from that element's
    // text.
    val value = remember(elem.id) { mutableStateOf(TextFieldValue(elem.text ?: "")) }
    val source = remember(elem.id) { mutableStateOf(elem.source ?: "") }
    val focus = remember { FocusRequester() }
    val companionFehler = remember { mutableStateOf("") }
    val vorschlaege = remember { mutableStateOf<List<String>>(emptyList()) }
    val companionBusy = remember { mutableStateOf(false) }
    // Disposal receives the live text and source holders, so closing the editor hands over the
    // last typed state.
    DisposableEffect(elem.id) { TextBlockEditorDispose(vm, elem, value, source) }
    // Rerun for each element that enters editing.
    LaunchedEffect(elem.id) { TextBlockFocusAction(focus)(this) }
    LaunchedEffect(vm) { CompanionCheckAction(vm)(this) }
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth().focusRequester(focus).testTag("text-editor"), minLines = 3)
        FlowRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The current style is highlighted, with null treated as "default". Picking a style
            // applies it at once through setTextStyle.
            for ((key, res) in TEXT_STYLES) ChoicePill(stringResource(res), (elem.style ?: "default") == key, compact = true) { vm.setTextStyle(elem.id, key) }
        }
        // The source field appears only for quotes.
        if (elem.style == "quote") OutlinedTextField(source.value, { source.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(Res.string.view_quote_source)) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.closeTextEdit() }) { Text(stringResource(Res.string.done)) }
            // Shown only when companionEnabled is true, not when it is null or false. Each click
            // clears the earlier error and suggestions, and the button stays disabled while busy.
            if (vm.companionEnabled == true) TextButton(enabled = !companionBusy.value, onClick = {
                companionBusy.value = true; companionFehler.value = ""; vorschlaege.value = emptyList()
                scope.launch { CompanionSuggestAction(vm, value, companionFehler, vorschlaege, companionBusy)(this) }
            }) { Text(stringResource(Res.string.view_suggest)) }
            if (companionBusy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        if (companionFehler.value.isNotEmpty()) Text(companionFehler.value, color = MpdRed, fontSize = 12.sp)
        // Tapping a suggestion replaces the whole text.
        for (s in vorschlaege.value) Text(s, Modifier.fillMaxWidth().clickable { value.value = TextFieldValue(s) }.padding(8.dp),
            color = MpdBlue, fontSize = 14.sp)
    }
}

@Composable
private fun SeparatorEditRow(vm: AppViewModel, elem: PdxElement) {
    // Keyed on the element id, like the text editor's state.
    val label = remember(elem.id) { mutableStateOf(elem.label ?: "") }
    // Disposal receives the live label holder, so the last typed label is handed over.
    DisposableEffect(elem.id) { SeparatorEditRowDispose(vm, elem, label) }
    Column {
        OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(Res.string.view_separator_label)) },
            keyboardActions = KeyboardActions(onDone = { vm.setSeparatorLabel(elem.id, label.value) }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done))
        FlowRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A style choice is applied immediately, not on close.
            for (s in SEPARATOR_STYLES) ChoicePill(s, (elem.style ?: "line") == s, compact = true) { vm.setSeparatorStyle(elem.id, s) }
        }
    }
}

/** Link anlegen ([elem] null) oder ändern; eine leere Adresse übernimmt der View-Model nicht. */
@Composable
private fun LinkDialog(elem: PdxElement?, onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    var url by remember { mutableStateOf(elem?.url ?: "") }
    var title by remember { mutableStateOf(elem?.title ?: "") }
    // When there is no note, the note field starts from the element's text.
    var note by remember { mutableStateOf(elem?.note ?: elem?.text ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(url, title, note); onDismiss() }) { Text(stringResource(Res.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.view_add_link)) },
        text = {
            Column {
                OutlinedTextField(url, { url = it }, singleLine = true, label = { Text(stringResource(Res.string.view_link_url)) })
                OutlinedTextField(title, { title = it }, singleLine = true, label = { Text(stringResource(Res.string.view_link_title)) })
                OutlinedTextField(note, { note = it }, label = { Text(stringResource(Res.string.view_link_note)) })
            }
        },
    )
}

@Composable
private fun SeparatorDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var label by remember { mutableStateOf("") }
    // A new separator starts with the "line" style.
    var style by remember { mutableStateOf("line") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(label, style); onDismiss() }) { Text(stringResource(Res.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.view_add_separator)) },
        text = {
            Column {
                OutlinedTextField(label, { label = it }, singleLine = true, label = { Text(stringResource(Res.string.view_separator_label)) })
                FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (s in SEPARATOR_STYLES) ChoicePill(s, style == s, compact = true) { style = s }
                }
            }
        },
    )
}

/** Inhalt eines Text- oder GPX-Dokuments (LoadDocumentText). */
@Composable
private fun DocumentTextDialog(vm: AppViewModel, elem: PdxElement, adresse: String?, onDismiss: () -> Unit) {
    val offen = remember { mutableStateOf(true) }
    val inhalt = remember { mutableStateOf<String?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    // Loading restarts if the address changes.
    LaunchedEffect(adresse) { loadDocumentText(adresse, vm, offen, inhalt, fehler) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_close)) } },
        title = { Text(elem.title ?: elem.file ?: "") },
        text = {
            LoadState(fehler.value, inhalt.value, errorContent = { Text(it, color = MpdRed) }, loading = { CircularProgressIndicator() }) {
                // Long content scrolls inside a fixed 420 dp box in monospace.
                Text(it, Modifier.height(420.dp).verticalScroll(rememberScrollState()).testTag("document-text"),
                    fontSize = 13.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            }
        },
    )
}

/** Karte eines Karten-Elements mit seinen Pins, verbunden durch Bögen; scharfgeschaltet erst nach einem Klick. */
@Composable
private fun MapElementView(elem: PdxElement) {
    // A map without pins draws nothing at all.
    if (elem.pins.isEmpty()) return
    // The initial layer comes from mapLayer, and the state is kept per element.
    var topo by remember(elem.id) { mutableStateOf(elem.mapLayer == "topo") }
    // The map ignores gestures until ArmOverlay is tapped, so scrolling the album is not caught by
    // the map.
    var armed by remember(elem.id) { mutableStateOf(false) }
    // Fits the view to all pins and is recomputed when the pins change.
    val zustand = remember(elem.pins) { KartenZustand.umfassend(elem.pins.map { GeoPunkt(it.lat, it.lon) }) }
    Box(Modifier.fillMaxWidth().height(kartenHoehe()).clip(RoundedCornerShape(8.dp))) {
        // Connecting arcs are drawn only for two or more pins.
        KachelKarte(zustand, if (topo) KachelEbene.TOPO else KachelEbene.STANDARD, Modifier.fillMaxSize(), interaktiv = armed,
            pins = elem.pins.map { KartenPin(it.lat, it.lon, it.label) },
            linien = if (elem.pins.size > 1) listOf(KartenLinie(bogenPunkte(elem.pins), PinBlue, 3f)) else emptyList())
        ArmOverlay(armed, { armed = true }, Modifier.fillMaxSize())
        LayerToggle(topo, { topo = !topo }, Modifier.align(Alignment.TopEnd))
    }
}

/** Neue Karte: Orte suchen (addMapSearch) oder auf die Karte klicken setzt Pins. */
@Composable
private fun AddMapDialog(vm: AppViewModel, onDismiss: () -> Unit, onSave: (String, List<MapPin>) -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val pins = remember { mutableStateListOf<MapPin>() }
    // Fixed starting view of the picker map.
    val zustand = remember { KartenZustand(50.0, 10.0, 5) }
    // Sets searching before launching. On failure it resets the flag and shows the message; on
    // success, resetting is left to addMapSearch, which receives the flag.
    val suchen = {
        searching.value = true
        scope.launch {
            runCatching { addMapSearch(vm, zustand, search, searching, pins) }
                .onFailure { searching.value = false; vm.meldung(it.message ?: it.javaClass.simpleName) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(enabled = pins.isNotEmpty(), onClick = { onSave(title, pins.toList()); onDismiss() }) { Text(stringResource(Res.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.view_add_map)) },
        text = {
            Column(Modifier.width(560.dp)) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(Res.string.view_title)) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(search.value, { search.value = it }, Modifier.weight(1f).testTag("map-search"), singleLine = true,
                        label = { Text(stringResource(Res.string.exif_place_search)) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { suchen() }))
                    // Search is disabled while a search runs or the query is blank.
                    TextButton(enabled = !searching.value && search.value.isNotBlank(), onClick = { suchen() }) { Text(stringResource(Res.string.exif_search)) }
                }
                Box(Modifier.fillMaxWidth().height(260.dp).padding(vertical = 6.dp).clip(RoundedCornerShape(8.dp))) {
                    // A tap on the map adds an unlabelled pin at that point.
                    KachelKarte(zustand, KachelEbene.STANDARD, Modifier.fillMaxSize(), pins = pins.map { KartenPin(it.lat, it.lon, it.label) },
                        onTap = { p -> addPin(pins, p.lat, p.lon, null) })
                }
                for ((i, p) in pins.withIndex()) Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unlabelled pins show their coordinates to five decimals.
                    Text(p.label ?: "%.5f, %.5f".format(p.lat, p.lon), Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Removes the pin by its current list index.
                    IconButton(onClick = { pins.removeAt(i) }, Modifier.size(28.dp)) { Icon(MpdIcons.cross, stringResource(Res.string.common_delete), Modifier.size(14.dp)) }
                }
            }
        },
    )
}
