/*
 * Shows recorded location traces in three tabs. The day tab has a map, a timeline, a month
 * calendar, derive and export actions. The places tab lists places that can be renamed. The data
 * tab shows status, heatmap, recording level, devices, sources and archive actions. TrailsScreen
 * holds the tab index and the day date, and passes the date state down so the places tab can jump
 * to a day and switch to the day tab. Each tab loads its own data in a LaunchedEffect keyed on a
 * counter, and on the date for the day tab. Dialogs and jobs bump that counter after server
 * changes so the data is fetched again. The helpers at the top convert between Unix seconds, local
 * dates, clock times and the device's UTC offset.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.TrailDay
import de.mivano.mpd.api.TrailDevice
import de.mivano.mpd.api.TrailDeviceCreated
import de.mivano.mpd.api.TrailHeatmap
import de.mivano.mpd.api.TrailPlace
import de.mivano.mpd.api.TrailSource
import de.mivano.mpd.api.TrailStatus
import de.mivano.mpd.api.TrailVisit
import de.mivano.mpd.shared.res.*
import de.mivano.mpd.state.Texte
import de.mivano.mpd.state.moduleLockedText
import de.mivano.mpd.state.serverUnreachable
import de.mivano.mpd.ui.karte.GeoPunkt
import de.mivano.mpd.ui.karte.KachelEbene
import de.mivano.mpd.ui.karte.KachelKarte
import de.mivano.mpd.ui.karte.KartenLinie
import de.mivano.mpd.ui.karte.KartenPin
import de.mivano.mpd.ui.karte.KartenZustand
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.util.tagesAbschnitte
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Tag.Monat.Jahr, z. B. 01.05.2024. */
val DMY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * 24-hour clock time, used for visit and activity start and end times in the timeline.
 */
private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Abstand der Ortszeit zu UTC in Minuten (östlich positiv) zu Beginn des Tages [date]. */
fun tzMinutesAt(date: LocalDate): Int = date.atStartOfDay(ZoneId.systemDefault()).offset.totalSeconds / 60

/** Kalendertag eines Unix-Zeitpunkts (Sekunden) in der Ortszeit. */
fun localDateOf(ts: Long): LocalDate = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Converts Unix seconds to the local clock time in the device's default zone, so the same
 * timestamp can show a different time on devices in other zones.
 */
private fun uhrzeit(ts: Long): String = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).format(HM)

/** Dauer in Sekunden als Text: "2 h 05 min" oder "45 min". */
fun humanDuration(seconds: Long): String {
    // Whole hours; any remainder is handled by the next step.
    val h = seconds / 3600
    // Leftover minutes, with seconds dropped. For example, 7500 s gives h = 2 and min = (7500 %
    // 3600) / 60 = 300 / 60 = 5, so the result is "2 h 05 min". 2700 s gives h = 0, so the result
    // is "45 min". Anything under 60 s yields "0 min".
    val min = seconds % 3600 / 60
    // Minutes are zero-padded to two digits only when hours are shown.
    return if (h > 0) "$h h ${min.toString().padStart(2, '0')} min" else "$min min"
}

/** Anzeigename einer Aufzeichnungsquelle (Gerät oder Import). */
fun sourceLabel(source: String): String = if (source == "gps") "GPS" else source

/** Fehlertext für eine gescheiterte Spur-Anfrage. */
fun trailsErrorText(e: Throwable): String = when {
    // The routeMissing check must come before the general HTTP case. Otherwise a missing route
    // would show the raw detail instead of the module-locked text.
    e is MpdHttpException && e.routeMissing -> moduleLockedText(Texte.t(Res.string.module_trails_name))
    e is MpdHttpException -> e.detail
    // I/O failures, such as network errors, get the server-unreachable text. Other exceptions fall
    // back to their message or the generic text.
    e is IOException -> serverUnreachable(e)
    else -> e.message ?: Texte.t(Res.string.err_generic)
}

/** Aufenthalte und Wege eines Tages, nach Startzeit. */
internal fun tagesEintraege(day: TrailDay): List<DayEntry> =
    (day.visits.map { DayEntry.Stay(it) } + day.activities.map { DayEntry.Move(it) }).sortedBy { it.start }

/** Spuren-Overlay: Tag (Karte, Kalender, Auswerten, Export), Orte, Geräte und Daten. */
@Composable
fun TrailsScreen(vm: AppViewModel) {
    // Index 0 is the day tab and 1 is the places tab; every other value shows the data tab. The
    // header creates three buttons with indices 0 to 2.
    var tab by remember { mutableStateOf(0) }
    // The start date comes from the first ten characters of vm.trailsDate. If it is absent or
    // unparsable, today is used. remember has no key, so later changes to vm.trailsDate do not
    // reset the date on screen.
    val datum = remember {
        mutableStateOf(vm.trailsDate?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: LocalDate.now())
    }
    MpdScreen(stringResource(Res.string.common_back), onClose = { vm.trailsOpen = false }, header = {
        ScreenTitle(stringResource(Res.string.module_trails_name), modifier = Modifier.weight(1f))
        listOf(Res.string.trails_tab_day, Res.string.trails_tab_places, Res.string.trails_tab_data).forEachIndexed { i, r ->
            TextButton(onClick = { tab = i }) {
                // The button of the current tab is shown in bold.
                Text(stringResource(r), fontWeight = if (tab == i) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }) {
        when (tab) {
            // The date state itself is passed down, so the day tab reads and writes the same
            // value.
            0 -> TrailsDayTab(vm, datum)
            // The places tab sets the date and switches to tab 0. The day tab's effect is keyed on
            // the date, so the chosen day is then loaded.
            1 -> TrailsPlacesTab(vm) { datum.value = it; tab = 0 }
            else -> TrailsDataTab(vm)
        }
    }
}

/**
 * Day tab: loads one day's points, visits and activities and shows them as a map and a timeline.
 * It also offers navigation, a calendar, derive and export, and naming a place by tapping a visit.
 */
@Composable
private fun TrailsDayTab(vm: AppViewModel, date: MutableState<LocalDate>) {
    // The system services from the composition local are passed only to the export job.
    val dienste = LocalSystemDienste.current
    val scope = rememberCoroutineScope()
    // The error is a MutableState so the derive job can set it as well as this function.
    val error = remember { mutableStateOf<String?>(null) }
    // Set to true on click and handed to the derive job together with the reload counter. The
    // derive button stays disabled while it is true.
    val deriving = remember { mutableStateOf(false) }
    // Incrementing this counter re-runs the load effect without changing the date. The naming
    // dialog increments it when it closes.
    val reloadTick = remember { mutableStateOf(0) }
    val exportBusy = remember { mutableStateOf(false) }
    var day by remember { mutableStateOf<TrailDay?>(null) }
    var kalender by remember { mutableStateOf(false) }
    var benennen by remember { mutableStateOf<TrailVisit?>(null) }
    val scroll = rememberScrollState()
    // Clears the error and the loaded day so that the loading indicator, not the old day, shows
    // until the new request finishes. Changing the date then restarts the effect.
    fun geheZu(d: LocalDate) { date.value = d; error.value = null; day = null }
    // The request sends the ISO date and the UTC offset at the start of that day. In a zone with
    // one hour of daylight saving time, this is 60 minutes in winter and 120 in summer. A
    // successful reload does not reset error by itself; only geheZu does.
    LaunchedEffect(date.value, reloadTick.value) {
        runCatching { vm.api.trailsDay(vm.baseUrl, date.value.toString(), tzMinutesAt(date.value)) }
            .onSuccess { day = it }.onFailure { error.value = trailsErrorText(it) }
        // The scroll job runs after the request has finished, whether it succeeded or failed.
        TrailsDayTabScrollJob(scroll)()
    }
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Moves to the previous day and reloads, the same way the forward arrow does.
            TextButton(onClick = { geheZu(date.value.minusDays(1)) }) { Text("◀") }
            // The button shows the date as day, month and year, and toggles the calendar.
            TextButton(onClick = { kalender = !kalender }) { Text(date.value.format(DMY)) }
            TextButton(onClick = { geheZu(date.value.plusDays(1)) }) { Text("▶") }
            Spacer(Modifier.weight(1f))
            // Disabled while a derive job runs. The flag is set before the launch so a second tap
            // cannot start another job.
            TextButton(enabled = !deriving.value, onClick = {
                deriving.value = true
                scope.launch { TrailsDayTabDeriveJob(vm, date, error, deriving, reloadTick)() }
            }) { Text(stringResource(Res.string.trails_derive)) }
            // Both export formats share one busy flag, so an export in either format disables both
            // buttons.
            for (format in listOf("gpx", "geojson")) TextButton(enabled = !exportBusy.value, onClick = {
                exportBusy.value = true
                scope.launch { TrailsDayExportJob(dienste, vm, date.value, format, exportBusy)() }
            }) { Text(format.uppercase()) }
        }
        // Picking a day navigates to it and closes the calendar.
        if (kalender) TrailsKalender(vm, date.value) { geheZu(it); kalender = false }
        error.value?.let { Text(it, color = MpdRed, modifier = Modifier.padding(vertical = 6.dp)) }
        val d = day
        when {
            // Loading is shown only while there is no error. If both the day and the error are
            // missing, nothing is drawn here.
            d == null -> if (error.value == null) LoadingCenter(Modifier.fillMaxWidth().height(kartenHoehe()))
            // A day counts as empty only without points and without visits. A day with visits but
            // no points still gets the map and the list.
            d.points.isEmpty() && d.visits.isEmpty() ->
                Text(stringResource(Res.string.trails_day_empty), Modifier.padding(vertical = 24.dp), color = Mpd.colors.muted)
            else -> {
                // Map first, then the timeline. Tapping a visit in the timeline opens the naming
                // dialog.
                TrailsDayMap(d)
                TrailsDayList(d) { benennen = it }
            }
        }
    }
    // A null placeRef is passed as an empty string. Closing the dialog clears it and bumps the
    // counter, so the day reloads with the new name.
    benennen?.let { v ->
        PlaceNameDialog(vm, v.source, v.placeRef.orEmpty(), v.placeName) { benennen = null; reloadTick.value++ }
    }
}

/** Die Spur des Tages in Abschnitten, die Aufenthalte als nummerierte Pins. */
@Composable
private fun TrailsDayMap(d: TrailDay) {
    // The line segments come from tagesAbschnitte over the points and visits. Each pair becomes a
    // GeoPunkt, with the first value used as latitude and the second as longitude.
    val abschnitte = remember(d) { tagesAbschnitte(d.points, d.visits).map { a -> a.map { GeoPunkt(it.first, it.second) } } }
    // The map extent covers both track points and visits, so a day that has only visits is still
    // framed.
    val zustand = remember(d) {
        KartenZustand.umfassend(d.points.map { GeoPunkt(it.lat, it.lon) } + d.visits.map { GeoPunkt(it.lat, it.lon) })
    }
    // Pins are numbered from 1 in the order of d.visits, which matches the numbers in the
    // timeline.
    KachelKarte(
        zustand, KachelEbene.STANDARD, Modifier.fillMaxWidth().height(kartenHoehe()),
        pins = d.visits.mapIndexed { i, v -> KartenPin(v.lat, v.lon, "${i + 1}", tag = v) },
        linien = abschnitte.map { KartenLinie(it, TrackMagenta, 4f) },
    )
}

/** Timeline des Tages; ein Aufenthalt lässt sich antippen, um seinen Ort zu benennen. */
@Composable
private fun TrailsDayList(d: TrailDay, onName: (TrailVisit) -> Unit) {
    val colors = Mpd.colors
    val unbenannt = stringResource(Res.string.trails_place_unnamed)
    // Stays and moves are interleaved by start time, so numbers in the stay rows can jump where
    // moves lie between them.
    for (e in tagesEintraege(d)) when (e) {
        is DayEntry.Stay -> Row(
            Modifier.fillMaxWidth().clickable { onName(e.visit) }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number is the visit's position in d.visits plus one, so each row matches its map
            // pin.
            Text("${d.visits.indexOf(e.visit) + 1}", Modifier.width(26.dp), color = colors.muted, fontSize = 12.sp)
            Column {
                // The name falls back from placeName to city to the unnamed text. Custom names are
                // shown in bold.
                Text(e.visit.placeName ?: e.visit.city ?: unbenannt, color = colors.text, fontSize = 15.sp,
                    fontWeight = if (e.visit.custom) FontWeight.Bold else FontWeight.Normal)
                // Time range and length, for example a 5400 s stay shows "1 h 30 min" after its
                // times.
                Text("${uhrzeit(e.visit.startTs)}–${uhrzeit(e.visit.endTs)} · ${humanDuration(e.visit.endTs - e.visit.startTs)}",
                    color = colors.muted, fontSize = 12.sp)
            }
        }
        is DayEntry.Move -> Text(
            "${tourSymbol(e.activity.type)} ${uhrzeit(e.activity.startTs)}–${uhrzeit(e.activity.endTs)}" +
                (e.activity.distanceM?.let { " · %.1f km".format(it / 1000) } ?: ""),
            Modifier.padding(start = 26.dp, top = 4.dp, bottom = 4.dp), color = colors.muted, fontSize = 12.sp,
        )
    }
}

/** Monatskalender; Tage mit Aufzeichnungen sind hervorgehoben. */
@Composable
private fun TrailsKalender(vm: AppViewModel, datum: LocalDate, onPick: (LocalDate) -> Unit) {
    val colors = Mpd.colors
    // The month is remembered without a key. It starts at the month of datum and then changes only
    // through the arrows.
    var monat by remember { mutableStateOf(YearMonth.from(datum)) }
    // Only the keys are read, as ISO date strings. The counts in the values are not used here.
    var tage by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Reloads whenever the month changes. A failed request gives an empty map, so no day is
    // highlighted and no error is shown.
    LaunchedEffect(monat) {
        // The offset sent is the one at the first day of the month, even if daylight saving time
        // changes later in that month.
        tage = runCatching { vm.api.trailsDays(vm.baseUrl, monat.year, monat.monthValue, tzMinutesAt(monat.atDay(1))) }
            .getOrDefault(emptyMap())
    }
    Column(Modifier.width(320.dp).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { monat = monat.minusMonths(1) }) { Text("◀") }
            // YearMonth prints in year-month form, for example "2024-05".
            Text("$monat", Modifier.weight(1f), color = colors.text, textAlign = TextAlign.Center)
            TextButton(onClick = { monat = monat.plusMonths(1) }) { Text("▶") }
        }
        // Wochen beginnen am Montag.
        val vorlauf = monat.atDay(1).dayOfWeek.value - 1
        // Row count is the ceiling of (leading blanks + days) / 7. A 31-day month starting on a
        // Wednesday has 2 leading blanks, giving (2 + 31 + 6) / 7 = 5 rows.
        for (woche in 0 until (vorlauf + monat.lengthOfMonth() + 6) / 7) Row {
            for (spalte in 0 until 7) Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                // Maps a grid cell to a day of the month. With 2 leading blanks, row 0 column 2
                // gives n = 0·7 + 2 − 2 + 1 = 1.
                val n = woche * 7 + spalte - vorlauf + 1
                // Cells before day 1 and after the month's last day stay empty.
                if (n in 1..monat.lengthOfMonth()) {
                    val tag = monat.atDay(n)
                    // LocalDate.toString yields the same ISO form as the map keys.
                    val hat = tage.containsKey(tag.toString())
                    // A day is bold if it has recordings or is the currently shown date. Only days
                    // with recordings are blue.
                    Text("$n", Modifier.clickable { onPick(tag) }.padding(4.dp),
                        color = if (hat) colors.blue else colors.muted, fontSize = 13.sp,
                        fontWeight = if (hat || tag == datum) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * Places tab: lists known places, opens a day when an entry is picked, and renames a place through
 * the edit button.
 */
@Composable
private fun TrailsPlacesTab(vm: AppViewModel, onOpenDay: (LocalDate) -> Unit) {
    val colors = Mpd.colors
    // Null means still loading.
    var orte by remember { mutableStateOf<List<TrailPlace>?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Bumping this counter after renaming re-runs the load effect.
    var tick by remember { mutableStateOf(0) }
    var benennen by remember { mutableStateOf<TrailPlace?>(null) }
    LaunchedEffect(tick) {
        runCatching { vm.api.trailsPlaces(vm.baseUrl) }.onSuccess { orte = it }.onFailure { fehler = trailsErrorText(it) }
    }
    // The template is resolved here because stringResource must be called in a composable context,
    // not inside the item code.
    val lastTemplate = stringResource(Res.string.trails_place_last)
    LoadState(fehler, orte, { it.isEmpty() }, { ErrorCenter(it, MpdRed) }, { LoadingCenter() },
        { ErrorCenter(stringResource(Res.string.trails_places_empty), colors.muted) }) { liste ->
        LazyColumn(Modifier.fillMaxSize()) {
            // The key joins source and placeRef with "|". It must be unique within the list,
            // because LazyColumn rejects duplicate keys.
            items(liste.size, TrailsPlacesKey({ _, p -> "${p.source}|${p.placeRef}" }, liste), TrailsPlacesContentType(liste)) { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { TrailPlaceItem(liste, i, onOpenDay, colors, lastTemplate) }
                    // Opens the naming dialog for this row's place.
                    IconButton(onClick = { benennen = liste[i] }) {
                        Icon(MpdIcons.edit, stringResource(Res.string.trails_place_name), tint = colors.muted)
                    }
                }
            }
        }
    }
    // After the dialog closes, the list is fetched again so the new name appears.
    benennen?.let { p -> PlaceNameDialog(vm, p.source, p.placeRef, p.name) { benennen = null; tick++ } }
}

/** Eigener Name für einen Ort; leer setzt ihn zurück. */
@Composable
private fun PlaceNameDialog(vm: AppViewModel, source: String, placeRef: String, name: String?, onDone: () -> Unit) {
    // The text is remembered without a key and starts with the current name, or empty if there is
    // none.
    var text by remember { mutableStateOf(name.orEmpty()) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(Res.string.trails_place_name)) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // The typed text is sent unchanged. A failure is reported through vm.meldung
                    // and does not keep the dialog open.
                    runCatching { vm.api.setTrailsPlaceName(vm.baseUrl, source, placeRef, text) }
                        .onFailure { vm.meldung(trailsErrorText(it)) }
                    // Called after success and after failure alike, so the dialog closes and the
                    // caller reloads in both cases.
                    onDone()
                }
            }) { Text(stringResource(Res.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(stringResource(Res.string.common_cancel)) } },
    )
}

/**
 * Data tab: overview, heatmap, recording level, devices, sources and archive. All data is fetched
 * again whenever the reload counter changes.
 */
@Composable
private fun TrailsDataTab(vm: AppViewModel) {
    val colors = Mpd.colors
    val dienste = LocalSystemDienste.current
    val scope = rememberCoroutineScope()
    val reloadTick = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val deleteDevice = remember { mutableStateOf<TrailDevice?>(null) }
    var status by remember { mutableStateOf<TrailStatus?>(null) }
    var geraete by remember { mutableStateOf<List<TrailDevice>>(emptyList()) }
    var quellen by remember { mutableStateOf<List<TrailSource>>(emptyList()) }
    var heatmap by remember { mutableStateOf<TrailHeatmap?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var addDevice by remember { mutableStateOf(false) }
    var deleteSource by remember { mutableStateOf<TrailSource?>(null) }
    // The four requests run one after another in a single runCatching. The first failure stops the
    // remaining ones, while values already fetched stay assigned. The error is not cleared on a
    // successful reload.
    LaunchedEffect(reloadTick.value) {
        runCatching {
            status = vm.api.trailsStatus(vm.baseUrl)
            geraete = vm.api.trailsDevices(vm.baseUrl)
            quellen = vm.api.trailsSources(vm.baseUrl)
            heatmap = vm.api.trailsHeatmap(vm.baseUrl, null, null, null, 0.01)
        }.onFailure { fehler = trailsErrorText(it) }
    }
    // A local composable for section headings with fixed padding and bold text.
    @Composable fun Titel(r: org.jetbrains.compose.resources.StringResource) =
        Text(stringResource(r), Modifier.padding(top = 16.dp, bottom = 4.dp), color = colors.text, fontWeight = FontWeight.Bold)
    // Formats only the bounds that are present. With both present the result is
    // "dd.MM.yyyy–dd.MM.yyyy"; with one missing, just the other date.
    fun zeitraum(von: Long?, bis: Long?) = listOfNotNull(von, bis).joinToString("–") { localDateOf(it).format(DMY) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp)) {
        fehler?.let { Text(it, color = MpdRed) }
        // Counts of points, visits and activities, followed by the recorded period.
        status?.let { s ->
            Text(stringResource(Res.string.trails_status, s.points, s.visits, s.activities) + " · " + zeitraum(s.firstTst, s.lastTst),
                color = colors.muted, fontSize = 13.sp)
        }
        // The heatmap section appears only if there are cells. TrailsHeatmapKarte calls maxOf,
        // which throws on an empty list.
        heatmap?.takeIf { it.cells.isNotEmpty() }?.let { h ->
            Titel(Res.string.trails_heatmap)
            TrailsHeatmapKarte(h)
        }
        Titel(Res.string.trails_level)
        Row {
            // The selection mirrors vm.trailsRecordingLevel, and a click only calls
            // vm.waehleAufzeichnung. The chip updates if that changes the level.
            for ((level, r) in listOf("low" to Res.string.trails_level_low, "normal" to Res.string.trails_level_normal,
                "high" to Res.string.trails_level_high)) FilterChip(
                selected = vm.trailsRecordingLevel == level, onClick = { vm.waehleAufzeichnung(level) },
                label = { Text(stringResource(r)) }, modifier = Modifier.padding(end = 8.dp),
            )
        }
        Titel(Res.string.trails_devices)
        // One row per device. A missing name falls back to the device ID.
        for (d in geraete) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.name ?: d.deviceId, Modifier.weight(1f), color = colors.text)
            // The last seen date is appended only when lastTst is present.
            Text(d.deviceId + (d.lastTst?.let { " · " + localDateOf(it).format(DMY) } ?: ""), color = colors.muted, fontSize = 12.sp)
            // Deleting a device first opens the confirmation dialog below.
            IconButton(onClick = { deleteDevice.value = d }) { Icon(MpdIcons.trash, stringResource(Res.string.common_delete), tint = colors.muted) }
        }
        TextButton(onClick = { addDevice = true }) { Text(stringResource(Res.string.trails_device_add)) }
        Titel(Res.string.trails_sources)
        // One row per source with its label and period. Delete opens DeleteSourceDialog.
        for (q in quellen) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${sourceLabel(q.source)} · ${zeitraum(q.firstTs, q.lastTs)}", Modifier.weight(1f), color = colors.text)
            IconButton(onClick = { deleteSource = q }) { Icon(MpdIcons.trash, stringResource(Res.string.common_delete), tint = colors.muted) }
        }
        Titel(Res.string.trails_archive)
        Row {
            // Both archive actions share one busy flag, so neither can start while the other runs.
            // The flag is set before launching.
            TextButton(enabled = !busy.value, onClick = { busy.value = true; scope.launch { downloadTrailsArchive(dienste, vm, busy) } }) {
                Text(stringResource(Res.string.trails_archive_download))
            }
            // The rebuild job also receives the reload counter.
            TextButton(enabled = !busy.value, onClick = { busy.value = true; scope.launch { rebuildTrailsArchive(vm, reloadTick, busy) } }) {
                Text(stringResource(Res.string.trails_archive_rebuild))
            }
        }
    }
    // The confirmation dialog is built while a device is marked for deletion. The job receives the
    // marker and the counter.
    deleteDevice.value?.let { d ->
        AlertDialog(
            onDismissRequest = { deleteDevice.value = null },
            text = { Text(stringResource(Res.string.trails_device_delete_q, d.name ?: d.deviceId)) },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteTrailDevice(vm, d, deleteDevice, reloadTick) } }) {
                    // The confirm label is drawn in red.
                    Text(stringResource(Res.string.common_delete), color = MpdRed)
                }
            },
            dismissButton = { TextButton(onClick = { deleteDevice.value = null }) { Text(stringResource(Res.string.common_cancel)) } },
        )
    }
    // Closing the add dialog always reloads, whether or not a device was created.
    if (addDevice) AddDeviceDialog(vm) { addDevice = false; reloadTick.value++ }
    // Dismiss and done are separate callbacks. Only done bumps the counter, so a cancelled dialog
    // does not reload.
    deleteSource?.let { q -> DeleteSourceDialog(vm, q, { deleteSource = null }, { reloadTick.value++ }) }
}

/** Aufenthaltsdichte als Kreise, kräftiger je mehr Punkte eine Zelle hat. */
@Composable
private fun TrailsHeatmapKarte(h: TrailHeatmap) {
    // Each cell is read as an array of latitude, longitude and count at indices 0, 1 and 2. The
    // extent covers all cells.
    val zustand = remember(h) { KartenZustand.umfassend(h.cells.map { GeoPunkt(it[0], it[1]) }) }
    // This call throws on an empty list, which is why the caller shows this map only when cells
    // exist.
    val max = h.cells.maxOf { it[2] }
    // Opacity is 0.15 + 0.6 × count / max. The busiest cell gets 0.75 and a cell with half the
    // maximum gets 0.45. The 6 dp radius is converted to pixels inside the draw scope.
    KachelKarte(zustand, KachelEbene.STANDARD, Modifier.fillMaxWidth().height(kartenHoehe()), zeichne = { projektor ->
        for (c in h.cells) drawCircle(TrackMagenta.copy(alpha = (0.15 + 0.6 * c[2] / max).toFloat()), 6.dp.toPx(), projektor(GeoPunkt(c[0], c[1])))
    })
}

/** Neues Aufzeichnungsgerät; danach zeigt der Dialog sein Token (nur dieses eine Mal) und die Empfangsadresse. */
@Composable
private fun AddDeviceDialog(vm: AppViewModel, onDone: () -> Unit) {
    // Input fields, error text and busy flag are MutableStates because the create job writes them.
    val deviceId = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Null shows the input form; once the job reports the created device, the dialog switches to
    // showing the result.
    var created by remember { mutableStateOf<TrailDeviceCreated?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(Res.string.trails_device_add)) },
        text = {
            Column {
                val c = created
                // SelectionContainer lets the user select and copy the token and the address.
                if (c != null) SelectionContainer {
                    Column {
                        Text(stringResource(Res.string.trails_device_token, c.token))
                        // The ingest path is appended directly to vm.baseUrl.
                        Text(vm.baseUrl + c.ingestUrl, fontSize = 12.sp)
                        // A blank hint is omitted.
                        if (c.hint.isNotBlank()) Text(c.hint, color = Mpd.colors.muted, fontSize = 12.sp)
                    }
                } else {
                    // The add button stays disabled while this field is blank or a request is
                    // running.
                    OutlinedTextField(deviceId.value, { deviceId.value = it }, singleLine = true,
                        label = { Text(stringResource(Res.string.trails_device_id)) })
                    OutlinedTextField(name.value, { name.value = it }, singleLine = true,
                        label = { Text(stringResource(Res.string.trails_device_name)) })
                    // An empty error string means no error.
                    if (error.value.isNotEmpty()) Text(error.value, color = MpdRed)
                }
            }
        },
        confirmButton = {
            if (created != null) TextButton(onClick = onDone) { Text(stringResource(Res.string.ok)) }
            else TextButton(enabled = !busy.value && deviceId.value.isNotBlank(), onClick = {
                busy.value = true; error.value = ""
                scope.launch { addDeviceDialogCreate(vm, deviceId, name, { created = it }, error, busy) }
            }) { Text(stringResource(Res.string.trails_device_add)) }
        },
        dismissButton = { if (created == null) TextButton(onClick = onDone) { Text(stringResource(Res.string.common_cancel)) } },
    )
}

/** Löscht die Aufzeichnungen einer Quelle, ganz oder von einem Tag bis zu einem Tag (einschließlich). */
@Composable
private fun DeleteSourceDialog(vm: AppViewModel, source: TrailSource, onDismiss: () -> Unit, onDone: () -> Unit) {
    // Whole source by default; unchecking the box shows the range fields.
    val whole = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // The range fields start with the source's first and last days as ISO dates in local time, or
    // empty if the timestamp is missing.
    var von by remember { mutableStateOf(source.firstTs?.let { localDateOf(it).toString() }.orEmpty()) }
    var bis by remember { mutableStateOf(source.lastTs?.let { localDateOf(it).toString() }.orEmpty()) }
    val scope = rememberCoroutineScope()
    // On confirm, a partial range converts the typed ISO dates to seconds. The start is the
    // beginning of its local day, and the end is the start of the following day minus one, so the
    // end day is fully included. Text that cannot be parsed keeps the source's own bound. The busy
    // flag is set before the delete runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.trails_src_delete_q, sourceLabel(source.source))) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(whole.value, { whole.value = it })
                    Text(stringResource(Res.string.trails_src_whole))
                }
                // The fields are shown only for a partial deletion. Their text is ignored while
                // the whole box is checked.
                if (!whole.value) Row {
                    OutlinedTextField(von, { von = it }, Modifier.weight(1f), singleLine = true, label = { Text(stringResource(Res.string.trails_src_from)) })
                    OutlinedTextField(bis, { bis = it }, Modifier.weight(1f), singleLine = true, label = { Text(stringResource(Res.string.trails_src_to)) })
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                val zone = ZoneId.systemDefault()
                val bereich = if (whole.value) source else source.copy(
                    firstTs = runCatching { LocalDate.parse(von.trim()).atStartOfDay(zone).toEpochSecond() }.getOrNull() ?: source.firstTs,
                    lastTs = runCatching { LocalDate.parse(bis.trim()).plusDays(1).atStartOfDay(zone).toEpochSecond() - 1 }.getOrNull() ?: source.lastTs,
                )
                busy.value = true
                scope.launch { deleteSourceDialogRun(onDismiss, onDone, vm, bereich, whole, busy) }
            }) { Text(stringResource(Res.string.common_delete), color = MpdRed) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
    )
}
