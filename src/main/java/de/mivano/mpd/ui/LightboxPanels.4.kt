package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ExifData
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.exif_altitude
import de.mivano.mpd.shared.res.exif_date
import de.mivano.mpd.shared.res.exif_edit
import de.mivano.mpd.shared.res.exif_filename
import de.mivano.mpd.shared.res.exif_gps
import de.mivano.mpd.shared.res.exif_pin_none
import de.mivano.mpd.shared.res.exif_pin_set
import de.mivano.mpd.shared.res.exif_place_search
import de.mivano.mpd.shared.res.exif_time
import de.mivano.mpd.shared.res.refrename_msg
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** EXIF-Settings — Datum/Uhrzeit (Picker), GPS (Pin-Karte), Alt, Umbenennen. */
@Composable
private fun ExifEditGroup(vm: AppViewModel, photo: Photo, exif: ExifData, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val cMuted = MpdMuted
    val cGoldLt = MpdGoldLt
    val currentStem = photo.file.substringBeforeLast('.')
    // If the file name has no dot, the extension falls back to "jpg" and currentStem is the whole
    // name.
    val ext = photo.file.substringAfterLast('.', "jpg")
    // Vorbelegung aus dem EXIF-Datum.
    val m = exif.datetime?.let {
        // The match is anchored to the start and expects "YYYY:MM:DD HH:MM:SS". If there is no
        // datetime or it doesn't match, m is null and date, time and exifIso all stay empty or
        // null.
        Regex("""^(\d{4}):(\d{2}):(\d{2}) (\d{2}):(\d{2}):(\d{2})""").find(it)
    }
    // These fields are keyed on photo.file, so switching photos re-seeds them from the new EXIF.
    // busy, status and renameConfirm below are not keyed and carry over.
    var date by remember(photo.file) {
        mutableStateOf(m?.let { "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}" } ?: "")
    }
    var time by remember(photo.file) {
        mutableStateOf(m?.let { "${it.groupValues[4]}:${it.groupValues[5]}" } ?: "")
    }
    // Namensvorschlag im Format YYYY-MM-DD_HH-MM-SS.
    val exifIso = m?.let {
        "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}_${it.groupValues[4]}-${it.groupValues[5]}-${it.groupValues[6]}"
    }
    // Zielname: EXIF-Datum übernehmen, aber nur wenn er sich vom aktuellen Namen unterscheidet.
    var stem by remember(photo.file) { mutableStateOf(exifIso?.takeIf { it != currentStem } ?: currentStem) }
    var showMap by remember(photo.file) { mutableStateOf(false) }
    var pinLat by remember(photo.file) { mutableStateOf(exif.gps?.lat) }
    var pinLon by remember(photo.file) { mutableStateOf(exif.gps?.lon) }
    var alt by remember(photo.file) { mutableStateOf(exif.gps?.altitude?.toString() ?: "") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<Pair<String, Color>?>(null) }
    var renameConfirm by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Datum- und Zeit-Picker als Dialoge.
    var dateDialogOpen by remember { mutableStateOf(false) }
    var timeDialogOpen by remember { mutableStateOf(false) }
    if (dateDialogOpen) {
        // A picked date rebuilds the stem only when a time is also set. Seconds are dropped, so
        // 2021-06-05 with 14:30 gives "2021-06-05_14-30", whereas exifIso keeps seconds.
        DatumWaehlen(
            currentIso = date,
            onClose = { dateDialogOpen = false },
            onConfirm = {
                date = it
                // Neues Datum → Zieldateiname zieht mit.
                if (time.isNotEmpty()) stem = "${date}_${time.replace(':', '-')}"
                dateDialogOpen = false
            },
        )
    }
    if (timeDialogOpen) {
        // This mirrors the date dialog: the stem follows only when a date is already set.
        ZeitWaehlen(
            currentIso = time,
            onClose = { timeDialogOpen = false },
            onConfirm = {
                time = it
                // Neue Uhrzeit → Zieldateiname zieht mit.
                if (date.isNotEmpty()) stem = "${date}_${time.replace(':', '-')}"
                timeDialogOpen = false
            },
        )
    }

    ExifGroupHeader(MpdIcons.pencil, stringResource(Res.string.exif_edit))
    Row(Modifier.fillMaxWidth()) {
        EditFieldButton(
            stringResource(Res.string.exif_date), date.ifEmpty { "\u2014" }, Modifier.weight(1f),
            onClick = { dateDialogOpen = true },
        )
        Spacer(Modifier.width(8.dp))
        EditFieldButton(
            stringResource(Res.string.exif_time), time.ifEmpty { "\u2014" }, Modifier.weight(1f),
            onClick = { timeDialogOpen = true },
        )
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(Res.string.exif_gps), Modifier.width(120.dp),
            color = MpdMuted, fontSize = 14.sp,
        )
        TextButton(onClick = { showMap = !showMap }) {
            Text(if (showMap) "\u25B2" else "\u25BC")
        }
    }
    if (showMap) {
        // Ortssuche: ein Treffer setzt Pin und Kartenmitte.
        var searchQuery by remember { mutableStateOf("") }
        var searchBusy by remember { mutableStateOf(false) }
        var mapCenterTarget by remember { mutableStateOf<Pair<Double, Double>?>(null) }
        Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = { Text(stringResource(Res.string.exif_place_search), fontSize = 14.sp) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            IconButton(
                enabled = !searchBusy,
                onClick = {
                    val q = searchQuery.trim()
                    if (q.isEmpty()) return@IconButton
                    searchBusy = true; status = null
                    scope.launch {
                        // A hit moves the pin and recentres the map. A miss leaves the pin
                        // untouched and echoes the query with "?". searchBusy is cleared on both
                        // paths.
                        val hit = geocodePlace(q)
                        if (hit == null) status = "\"$q\" ?" to cGoldLt
                        else { pinLat = hit.first; pinLon = hit.second
                            mapCenterTarget = hit }
                        searchBusy = false
                    }
                },
            ) { Text(if (searchBusy) "⏳" else "🔍") }
        }
        ExifPickMap(
            lat = pinLat, lon = pinLon,
            centerTarget = mapCenterTarget,
            onPick = { lat, lon -> pinLat = lat; pinLon = lon },
            modifier = Modifier.fillMaxWidth().height(230.dp),
        )
        // Five decimals is roughly metre precision. String.format uses the default locale, so a
        // German locale shows comma decimals.
        Text(
            if (pinLat != null && pinLon != null)
                stringResource(Res.string.exif_pin_set, "%.5f".format(pinLat), "%.5f".format(pinLon))
            else
                stringResource(Res.string.exif_pin_none),
            color = MpdMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
        )
        // Höhe über dem Meeresspiegel (m).
        OutlinedTextField(
            value = alt,
            onValueChange = { alt = it },
            label = { Text(stringResource(Res.string.exif_altitude), fontSize = 12.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )
    }
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = stem,
        onValueChange = { stem = it },
        label = { Text(stringResource(Res.string.exif_filename), fontSize = 12.sp) },
        supportingText = {
            // Vorschlag aus dem EXIF-Datum, sonst der aktuelle Name, jeweils mit Endung.
            Text(
                if (exifIso != null && exifIso != currentStem) "$exifIso.$ext" else "$currentStem.$ext",
                fontSize = 11.sp,
            )
        },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // A null status shows nothing. Progress uses the muted colour, a failed search gold and errors
    // red.
    status?.let { (msg, col) ->
        Text(msg, color = col, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        TextButton(
            enabled = !busy,
            onClick = {
                busy = true; status = "\u2026" to cMuted
                scope.launch {
                    // Empty date or time is sent as null. An altitude that doesn't parse as a
                    // Double, such as "" or "12,5", is also sent as null. A missing pin passes
                    // null coordinates.
                    vm.writeExif(photo.folder, photo.file,
                        date.takeIf { it.isNotEmpty() }, time.takeIf { it.isNotEmpty() },
                        pinLat, pinLon, alt.toDoubleOrNull()).fold(
                        onSuccess = {
                            status = null
                            onDone()
                        },
                        onFailure = { status = (it.message ?: "") to Color.Red },
                    )
                    // busy is released after either outcome so both buttons re-enable.
                    busy = false
                }
            },
        ) { Text("EXIF speichern") }
        // Whitespace-only names and names equal to the current stem keep the rename button
        // disabled.
        val nameChanged = stem.trim().isNotEmpty() && stem.trim() != currentStem
        TextButton(
            enabled = !busy && nameChanged,
            onClick = {
                busy = true; status = null
                scope.launch {
                    // Liefert den endgültigen Dateinamen und ob er schon vergeben ist.
                    vm.checkRename(photo.folder, photo.file, stem.trim()).fold(
                        onSuccess = { renameConfirm = it },
                        onFailure = { status = (it.message ?: "") to Color.Red },
                    )
                    busy = false
                }
            },
        ) { Text("Umbenennen") }
    }

    // ── Umbenennen-Bestätigung ──
    renameConfirm?.let { (newName, exists) ->
        AlertDialog(
            onDismissRequest = { renameConfirm = null },
            title = { Text("Umbenennen?") },
            text = {
                Column {
                    Text(stringResource(Res.string.refrename_msg, photo.file, newName),
                        fontSize = 15.sp)
                    // An existing target only adds a warning; "Ja" stays available.
                    if (exists) {
                        Text("'$newName' existiert bereits.",
                            fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameConfirm = null
                        busy = true; status = "\u2026" to cMuted
                        scope.launch {
                            // newName is the name returned by checkRename, not the typed stem. On
                            // success the stem field is reset to it without its extension.
                            vm.renameImage(photo.folder, photo.file, newName).fold(
                                onSuccess = {
                                    status = null
                                    stem = newName.substringBeforeLast('.')
                                    onDone()
                                },
                                onFailure = { status = (it.message ?: "") to Color.Red },
                            )
                            busy = false
                        }
                    }
                ) { Text("Ja") }
            },
            dismissButton = {
                TextButton(onClick = { renameConfirm = null }) { Text("Nein") }
            },
        )
    }
}
