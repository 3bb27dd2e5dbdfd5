package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.cancel
import de.mivano.mpd.shared.res.folders_items_n
import de.mivano.mpd.shared.res.folders_timeline_title
import de.mivano.mpd.shared.res.memories_theme_auto
import de.mivano.mpd.shared.res.theme_dark
import de.mivano.mpd.shared.res.theme_light
import de.mivano.mpd.shared.res.timeline_delete
import de.mivano.mpd.shared.res.timeline_empty
import de.mivano.mpd.shared.res.timeline_into_album
import de.mivano.mpd.shared.res.timeline_pick_album
import de.mivano.mpd.shared.res.timeline_selected_n
import de.mivano.mpd.shared.res.timeline_uncurated_n
import de.mivano.mpd.ui.theme.Mpd
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/** Jahr eines Timeline-Datums ("2024-03-17T10:00:00" → "2024"). */
fun yearLabel(date: String): String = date.take(4)

/** Monat und Jahr eines Timeline-Datums in der Sprache der App ("2024-03-17…" → "March 2024"). */
fun monthLabel(date: String): String {
    val m = date.drop(5).take(2).toIntOrNull()?.takeIf { it in 1..12 } ?: return date.take(7)
    return "${Month.of(m).getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())} ${yearLabel(date)}"
}

/** Gruppen je Jahr (Stufe 4) oder Monat, dazu der Jahres-Index mit dem ersten Element je Jahr. */
internal fun tlLayout(feed: List<TimelineItem>, level: Int): TlLayout {
    val labelFn = if (level == 4) TimelineYearLabelFn else TimelineMonthLabelFn
    val years = feed.groupBy { yearLabel(it.date) }
    return TlLayout(feed.groupBy { labelFn(it.date) }.toList(), years.keys.toList(), years.values.map { it.first() })
}

/** Farben der Timeline nach vm.timelineTheme ("dunkel", "hell", "auto" folgt dem App-Theme). */
@Composable
internal fun tlColors(theme: String): TlColors {
    val c = Mpd.colors
    val dark = when (theme) { "dunkel" -> true; "hell" -> false; else -> c.dark }
    return if (dark) TlColors(Color(0xFF111215), Color(0xFF1F2127), Color(0xFFECE8E0), Color(0xFF24262C), Color(0xFF3B3E46), c.goldLt)
    else TlColors(Color(0xFFF6F4EF), Color(0xFFE8E4DC), Color(0xFF26272B), Color.White, Color(0xFFD6D1C6), c.gold)
}

private fun tlThumbUrl(vm: AppViewModel, item: TimelineItem): String = item.localUri
    ?: (vm.baseUrl + (item.thumbnails?.sm?.takeIf { it.isNotBlank() } ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "sm")))

/**
 * Zeitleiste: alle Fotos und Videos nach Datum, in Stufen 0-2 als Fotoraster mit Monatsköpfen,
 * in Stufe 3 als Monats- und in Stufe 4 als Jahreskarten. Langer Druck wählt aus; die Auswahl
 * wird in ein Album übernommen oder gelöscht.
 */
@Composable
fun TimelineScreen(vm: AppViewModel, imageLoader: ImageLoader) {
    val tl = tlColors(vm.timelineTheme)
    val state = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    var level by rememberSaveable { mutableStateOf(1) }
    var anchor by remember { mutableStateOf<TimelineItem?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    val version = vm.timelineFeedVersion
    val layout = remember(version, level) { tlLayout(vm.timelineFeed.toList(), level) }
    val labelFn = if (level == 4) TimelineYearLabelFn else TimelineMonthLabelFn
    // Cards: one grid item per group. Photo grid: the month head, then one entry per item.
    val entries = remember(layout, level) {
        if (level >= 3) layout.groups
        else layout.groups.flatMap { g -> listOf(g) + g.second.map { g.first to listOf(it) } }
    }
    val onPinch: (Int, TimelineItem?) -> Unit = { next, a -> anchor = a; level = next }
    val firstShown = { entries.getOrNull(state.firstVisibleItemIndex)?.second?.firstOrNull() }

    LaunchedEffect(Unit) { vm.loadAlbums(); loadLocalMedia(vm) }
    LaunchedEffect(state) {
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(TimelineLoadMoreCollector(vm))
    }
    LaunchedEffect(level) { scrollToAnchor(anchor, entries, state, labelFn) }

    Column(Modifier.fillMaxSize().background(tl.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (vm.durchlaufCount > 0) Text(
                pluralStringResource(Res.plurals.timeline_uncurated_n, vm.durchlaufCount, vm.durchlaufCount),
                color = tl.header, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(tl.chipBg)
                    .border(1.dp, tl.chipBorder, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
            )
            Box(Modifier.weight(1f))
            // Without a pinch gesture (mouse), these step the same levels.
            TextButton(onClick = { onPinch((level + 1).coerceAtMost(4), firstShown()) }) { Text("−", color = tl.header) }
            TextButton(onClick = { onPinch((level - 1).coerceAtLeast(0), firstShown()) }) { Text("+", color = tl.header) }
            TextButton(onClick = { vm.cycleTimelineTheme() }) {
                Text(stringResource(when (vm.timelineTheme) {
                    "dunkel" -> Res.string.theme_dark; "hell" -> Res.string.theme_light; else -> Res.string.memories_theme_auto
                }), color = tl.header, fontSize = 12.sp)
            }
            Icon(
                MpdIcons.folder, stringResource(Res.string.folders_timeline_title), tint = tl.header,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { vm.timelineFoldersOpen = true }.padding(6.dp).size(20.dp),
            )
        }
        if (layout.indexLabels.size > 1) LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)) {
            items(layout.indexLabels.size) { i ->
                Text(
                    layout.indexLabels[i], color = tl.header, fontSize = 12.sp,
                    modifier = Modifier.padding(2.dp).clip(RoundedCornerShape(10.dp)).background(tl.chipBg)
                        .border(1.dp, tl.chipBorder, RoundedCornerShape(10.dp))
                        .clickable { scope.launch { scrollToAnchor(layout.indexItems[i], entries, state, labelFn) } }
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }
        if (vm.timelineLoading || vm.curateBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val err = vm.timelineError
            when {
                entries.isEmpty() && err != null -> Text(err, color = tl.header, modifier = Modifier.align(Alignment.Center).padding(24.dp))
                entries.isEmpty() && vm.timelineLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                entries.isEmpty() -> Text(stringResource(Res.string.timeline_empty), color = tl.header, modifier = Modifier.align(Alignment.Center))
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(listOf(220, 140, 90, 200, 260)[level].dp),
                    Modifier.fillMaxSize().pointerInput(level, entries) { TimelineCardsPinchHandler(level, entries, state, onPinch)(this) },
                    state = state,
                ) {
                    if (level >= 3) {
                        val card = TimelineCardItemContent(layout.groups, vm, imageLoader, level) { item, next -> onPinch(next, item) }
                        items(layout.groups.size) { i -> card(this, i) }
                    } else for ((label, group) in layout.groups) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(label, color = tl.header, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp, top = 14.dp, bottom = 6.dp))
                        }
                        items(group.size) { i -> TimelineCell(vm, imageLoader, group[i], tl) }
                    }
                }
            }
        }
        if (vm.timelineSelection.isNotEmpty()) Column(Modifier.fillMaxWidth().background(Mpd.colors.surface).padding(horizontal = 12.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val n = vm.timelineSelection.size
                Text(pluralStringResource(Res.plurals.timeline_selected_n, n, n), Modifier.weight(1f), color = Mpd.colors.text)
                TextButton(onClick = { vm.clearSelection() }) { Text(stringResource(Res.string.cancel)) }
                TextButton(onClick = { pickerOpen = true }, enabled = !vm.curateBusy) { Text(stringResource(Res.string.timeline_into_album)) }
                TextButton(onClick = { vm.deleteSelection() }, enabled = !vm.curateBusy) { Text(stringResource(Res.string.timeline_delete)) }
            }
            // Why the first protected item would be kept by a delete.
            vm.timelineSelection.firstNotNullOfOrNull { vm.protectionReason(it) }?.let {
                Text(it, color = Mpd.colors.muted, fontSize = 12.sp)
            }
        }
        vm.curateStatus?.let {
            Text(it, color = Mpd.colors.text, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().background(Mpd.colors.surfaceAlt).clickable { vm.curateStatus = null }.padding(12.dp))
        }
    }
    if (pickerOpen) CurateAlbumPicker(vm) { pickerOpen = false }
    if (vm.timelineFoldersOpen) TimelineFoldersDialog(vm, imageLoader) { vm.timelineFoldersOpen = false }
}

/** Ein Foto oder Video im Raster: Klick öffnet (oder wählt, solange eine Auswahl besteht), langer Druck wählt. */
@Composable
private fun TimelineCell(vm: AppViewModel, loader: ImageLoader, item: TimelineItem, tl: TlColors) {
    val selected = vm.isSelected(item)
    Box(
        Modifier.padding(1.dp).aspectRatio(1f).background(tl.cell)
            .combinedClickable(onLongClick = { vm.toggleSelect(item) }) {
                if (vm.timelineSelection.isNotEmpty()) vm.toggleSelect(item) else vm.openFromTimeline(item)
            }
            .then(if (selected) Modifier.border(3.dp, tl.marks) else Modifier),
    ) {
        AsyncImage(tlThumbUrl(vm, item), item.file, loader, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        if (item.type == "video") Icon(MpdIcons.play, null, Modifier.align(Alignment.Center).size(28.dp), tint = Color.White)
        if (selected) Icon(MpdIcons.check, null, Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp), tint = tl.marks)
    }
}

/** Karte einer Monats- oder ([yearMode]) Jahresgruppe: Vorschau, Titel und Anzahl. */
@Composable
fun TimelineCard(
    vm: AppViewModel, loader: ImageLoader, title: String, group: List<TimelineItem>, yearMode: Boolean, onClick: () -> Unit,
) {
    val tl = tlColors(vm.timelineTheme)
    Column(Modifier.padding(4.dp).clip(RoundedCornerShape(12.dp)).background(tl.cell).clickable(onClick = onClick).padding(6.dp)) {
        // Year cards show up to four previews in two rows, month cards one.
        Column(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(8.dp)), Arrangement.spacedBy(2.dp)) {
            for (row in group.take(if (yearMode) 4 else 1).chunked(2)) Row(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
                for (item in row) AsyncImage(tlThumbUrl(vm, item), null, loader, Modifier.weight(1f).fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Text(title, color = tl.header, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        Text(pluralStringResource(Res.plurals.folders_items_n, group.size, group.size), color = Mpd.colors.muted, fontSize = 12.sp)
    }
}

/** Zielalbum für die Auswahl; Alben aus dem Jahr des ersten gewählten Stücks tragen einen Stern. */
@Composable
private fun CurateAlbumPicker(vm: AppViewModel, onDismiss: () -> Unit) {
    val albums = vm.albums.orEmpty()
    val selYear = vm.timelineSelection.firstOrNull()?.let { yearLabel(it.date) }.orEmpty()
    val item = CurateAlbumPickerItem(albums, selYear, onDismiss, vm)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.timeline_pick_album)) },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(
                    albums.size,
                    CurateAlbumPickerKey({ a: AlbumSummary -> "${a.space}/${a.name}" }, albums),
                    CurateAlbumPickerContentType(CurateAlbumPickerDefaultKey, albums),
                ) { i -> item(this, i) }
            }
        },
    )
}
