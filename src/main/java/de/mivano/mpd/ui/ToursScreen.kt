/*
 * Fetches the tour list from the server, groups it into year sections and shows the selected
 * tour's track, statistics and elevation profile beside the list. It also offers a dialog for
 * copying the selected tour into an album. ToursScreen fetches the list once and keeps the list,
 * error, sort mode, selection and dialog flag as remembered state. It passes the selected entry to
 * TourDetail, which builds the file URL and hands it to TourStrecke. TourStrecke is public and
 * reloads its track whenever the URL changes, so it can be reused for any GPX URL. tourGruppen and
 * formatTourDate are pure helpers with no Compose state.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_back
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.err_generic
import de.mivano.mpd.shared.res.module_tours_name
import de.mivano.mpd.shared.res.tours_copy
import de.mivano.mpd.shared.res.tours_empty
import de.mivano.mpd.shared.res.tours_no_track
import de.mivano.mpd.shared.res.tours_pick_album
import de.mivano.mpd.shared.res.tours_sort_date
import de.mivano.mpd.shared.res.tours_sort_size
import de.mivano.mpd.state.Texte
import de.mivano.mpd.ui.karte.GeoPunkt
import de.mivano.mpd.ui.karte.KachelEbene
import de.mivano.mpd.ui.karte.KachelKarte
import de.mivano.mpd.ui.karte.KartenLinie
import de.mivano.mpd.ui.karte.KartenPin
import de.mivano.mpd.ui.karte.KartenZustand
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.util.GpxTrack
import de.mivano.mpd.util.tourStats
import java.time.LocalDate
import org.jetbrains.compose.resources.stringResource

/** "2024-05-01…" → "01.05.2024"; leer, wenn das Datum fehlt oder nicht lesbar ist. */
fun formatTourDate(date: String): String =
    runCatching { LocalDate.parse(date.take(10)).format(DMY) }.getOrDefault("")

/**
 * Touren nach Jahr (`date.take(4)`) gruppiert: neueste Jahre zuerst, oder mit [nachGroesse] die Jahre
 * mit den meisten Touren zuerst. Innerhalb eines Jahres die neueste Tour zuerst.
 */
fun tourGruppen(tours: List<TourListEntry>, nachGroesse: Boolean): List<Pair<String, List<TourListEntry>>> {
    // Sorting comes before grouping because groupBy keeps encounter order. Each year's list is
    // therefore already newest-first by the date string, which only orders correctly for ISO-style
    // strings. A date shorter than four characters forms its own group, keyed by that whole
    // string.
    val jahre = tours.sortedByDescending { it.date }.groupBy { it.date.take(4) }
    // How whole year groups are ordered in size mode is left entirely to TourListSizeComparator.
    // Date mode compares the keys as strings in descending order, so a later four-digit year comes
    // first.
    val geordnet = if (nachGroesse) jahre.entries.sortedWith(TourListSizeComparator())
    else jahre.entries.sortedByDescending { it.key }
    // Each map entry becomes a year-to-tours pair, keeping the order chosen above.
    return geordnet.map { it.key to it.value }
}

/** Touren-Overlay: Liste mit Sortierung, gewählte Tour mit Strecke, Höhenprofil und Kopieren in ein Album. */
@Composable
fun ToursScreen(vm: AppViewModel) {
    val colors = Mpd.colors
    // Null means the list is still loading. Only the effect below sets it, on success.
    var tours by remember { mutableStateOf<List<TourListEntry>?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var nachGroesse by remember { mutableStateOf(false) }
    // The selected entry itself is stored, not an index, so the selection survives switching the
    // sort mode. TourDetail is shown only while it is non-null.
    var gewaehlt by remember { mutableStateOf<TourListEntry?>(null) }
    // Setting this flag alone is not enough: the dialog also needs a selected tour (see the check
    // at the end of this function).
    var picker by remember { mutableStateOf(false) }
    // Keyed on Unit, so the list is fetched only once while this screen stays in composition. An
    // exception without a message falls back to the generic error text.
    LaunchedEffect(Unit) {
        runCatching { vm.api.tours(vm.baseUrl) }.onSuccess { tours = it }.onFailure { fehler = it.message ?: Texte.t(Res.string.err_generic) }
    }
    MpdScreen(stringResource(Res.string.common_back), onClose = { vm.toursOpen = false }, header = {
        ScreenTitle(stringResource(Res.string.module_tours_name), modifier = Modifier.weight(1f))
        TextButton(onClick = { nachGroesse = !nachGroesse }) {
            // The button label names the current mode, and each click flips it. Flipping regroups
            // the list on the next recomposition.
            Text(stringResource(if (nachGroesse) Res.string.tours_sort_size else Res.string.tours_sort_date))
        }
    }) {
        // LoadState is given the error, the list, an emptiness test, then content for the error,
        // loading and empty cases, and finally the content for a loaded list.
        LoadState(fehler, tours, { it.isEmpty() }, { ErrorCenter(it, MpdRed) }, { LoadingCenter() },
            { ErrorCenter(stringResource(Res.string.tours_empty), colors.muted) }) { liste ->
            Row(Modifier.fillMaxSize()) {
                // The list has a fixed width of 340 dp. The detail pane takes the remaining width
                // through weight(1f).
                LazyColumn(Modifier.width(340.dp).fillMaxHeight()) {
                    for ((jahr, items) in tourGruppen(liste, nachGroesse)) {
                        // Header keys are unique because groupBy yields each year once. LazyColumn
                        // rejects duplicate keys with an exception.
                        item(key = "j$jahr") {
                            // The header shows the year and the number of tours in it, for example
                            // "2024 · 3".
                            Text("$jahr · ${items.size}", Modifier.padding(start = 14.dp, top = 12.dp, bottom = 4.dp),
                                color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        // Tour rows get no key, only a content type. TourListItem receives the
                        // whole group, the row index, the current selection and the setter that
                        // updates it.
                        items(items.size, contentType = TourListContentTypes(TourListDefaultKey, items)) { i ->
                            TourListItem(items, i, gewaehlt, { gewaehlt = it }, colors)
                        }
                    }
                }
                // The detail pane appears only once a tour has been selected.
                gewaehlt?.let { t -> TourDetail(vm, t, { picker = true }, Modifier.weight(1f)) }
            }
        }
    }
    // The delegated state is copied into a local val so the null check below can smart-cast it.
    val t = gewaehlt
    // The dialog is emitted after MpdScreen, outside its content. Dismissing it clears only the
    // flag, so the selection stays.
    if (picker && t != null) TourAlbumPicker(vm, t.filename) { picker = false }
}

/** Strecke der Tour auf der Karte (Start grün, Ziel rot), ihre Kennzahlen und das Höhenprofil. */
@Composable
private fun TourDetail(vm: AppViewModel, t: TourListEntry, onCopy: () -> Unit, modifier: Modifier) {
    // The column scrolls vertically because the map, statistics and profile can together exceed
    // the pane's height.
    Column(modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // A blank label falls back to the file name.
            Text("${tourSymbol(t.sport)} ${t.label.ifBlank { t.filename }}", Modifier.weight(1f),
                color = Mpd.colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onCopy) { Text(stringResource(Res.string.tours_copy)) }
        }
        // The URL is built from the tour's file name. Selecting another tour gives a new URL,
        // which resets and reloads TourStrecke.
        TourStrecke(vm, vm.api.tourUrl(vm.baseUrl, t.filename))
    }
}

/** Strecke einer GPX-Datei unter [url]: Kennzahlen, Karte und Höhenprofil (Tourliste und Tour-Element im Album). */
@Composable
fun TourStrecke(vm: AppViewModel, url: String) {
    // The state is remembered with url as key. A new URL therefore starts with both track and
    // error set to null, which shows the loading content again.
    var track by remember(url) { mutableStateOf<GpxTrack?>(null) }
    var fehler by remember(url) { mutableStateOf<String?>(null) }
    // The effect is keyed on url, so a load still running for the old URL is cancelled when the
    // URL changes.
    LaunchedEffect(url) {
        runCatching { parseTourTrack(vm, url) }
            .onSuccess { track = it }.onFailure { fehler = it.message ?: Texte.t(Res.string.err_generic) }
    }
    Column {
        // A track without points takes the no-track branch. This is what guarantees that first()
        // and last() below have an element to return.
        LoadState(fehler, track, { it.points.isEmpty() }, { Text(it, color = MpdRed) },
            { LoadingCenter(Modifier.fillMaxWidth().height(kartenHoehe())) },
            { Text(stringResource(Res.string.tours_no_track), color = Mpd.colors.muted) }) { tr ->
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each entry from tourStats becomes one text with its icon and text.
                tourStats(tr).forEach { Text("${it.icon} ${it.text}", color = Mpd.colors.text, fontSize = 13.sp) }
            }
            // The conversion to GeoPunkt is remembered per track so it is not redone on every
            // recomposition.
            val punkte = remember(tr) { tr.points.map { GeoPunkt(it.lat, it.lon) } }
            // The initial map state is built from all track points and recomputed only for a new
            // track.
            val zustand = remember(tr) { KartenZustand.umfassend(punkte) }
            KachelKarte(
                zustand, KachelEbene.STANDARD, Modifier.fillMaxWidth().height(kartenHoehe()),
                pins = listOf(
                    KartenPin(punkte.first().lat, punkte.first().lon, farbe = StartGruen, radiusDp = 7f),
                    KartenPin(punkte.last().lat, punkte.last().lon, farbe = ZielRot, radiusDp = 7f),
                ),
                linien = listOf(KartenLinie(punkte, TrackMagenta, 4f)),
            )
            // The elevation profile is drawn below the map from the same track.
            ElevationProfile(tr)
        }
    }
}

/** Albumwahl zum Kopieren der Tour [filename]. */
@Composable
private fun TourAlbumPicker(vm: AppViewModel, filename: String, onDismiss: () -> Unit) {
    // This scope belongs to the dialog's composition and is handed to each album row for its copy
    // work.
    val scope = rememberCoroutineScope()
    // A single busy flag is shared by all rows as a MutableState, so every row sees the same
    // value.
    val busy = remember { mutableStateOf(false) }
    // Album loading is requested once when the dialog opens.
    LaunchedEffect(Unit) { vm.loadAlbums() }
    // While vm.albums is still null, an empty list is shown.
    val alben = vm.albums.orEmpty()
    // The only button cancels the dialog; choosing an album happens in the rows.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.tours_pick_album)) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Each row receives the whole album list and its index, plus the scope, the file
                // name, the dismiss callback and the shared busy flag.
                items(alben.size, contentType = TourAlbumPickerContentTypes(TourAlbumPickerDefaultKey, alben)) { i ->
                    TourAlbumPickerItem(alben, i, scope, vm, filename, onDismiss, busy)
                }
            }
        },
    )
}
