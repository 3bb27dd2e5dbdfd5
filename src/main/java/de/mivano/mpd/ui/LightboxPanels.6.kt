package de.mivano.mpd.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.exif_map_close
import de.mivano.mpd.shared.res.exif_map_open
import de.mivano.mpd.shared.res.exif_place_not_found
import de.mivano.mpd.shared.res.exif_search
import de.mivano.mpd.shared.res.exif_search_failed
import de.mivano.mpd.state.Texte
import de.mivano.mpd.util.Nominatim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

private fun isTimePickerOpen(timePickerOpen: MutableState<Boolean>): Boolean = timePickerOpen.value
private fun setTimePickerOpen(timePickerOpen: MutableState<Boolean>, value: Boolean) { timePickerOpen.value = value }
private fun pickDate(datePickerOpen: MutableState<Boolean>) { datePickerOpen.value = true }
private fun pickTime(timePickerOpen: MutableState<Boolean>) { setTimePickerOpen(timePickerOpen, true) }

/** Neues Datum übernehmen; ist eine Uhrzeit gesetzt, wird der Stem zu "YYYY-MM-DD_HH-MM-00". */
private fun onDatePicked(
    date: MutableState<String>, time: MutableState<String>, stem: MutableState<String>,
    datePickerOpen: MutableState<Boolean>, neu: String,
) {
    date.value = neu
    if (time.value.isNotEmpty()) {
        // The stem changes only once both parts are set; e.g. time "14:30" becomes "_14-30-00",
        // and the seconds are always zero.
        stem.value = date.value + "_" + time.value.replace(":", "-") + "-00"
    }
    datePickerOpen.value = false
}

/** Neue Uhrzeit übernehmen; ist ein Datum gesetzt, wird der Stem zu "YYYY-MM-DD_HH-MM-00". */
private fun onTimePicked(
    time: MutableState<String>, date: MutableState<String>, stem: MutableState<String>,
    timePickerOpen: MutableState<Boolean>, neu: String,
) {
    time.value = neu
    if (date.value.isNotEmpty()) {
        stem.value = date.value + "_" + time.value.replace(":", "-") + "-00"
    }
    setTimePickerOpen(timePickerOpen, false)
}

/** Nach dem Schreiben: Edit-Version erhöhen; bei Umbenennung Album neu laden und schließen. */
internal fun afterWrite(vm: AppViewModel, photo: Photo, onDone: () -> Unit, renamedTo: String?) {
    vm.bumpEditVersion(photo.file)
    // Without a rename, the edit-version bump is the only refresh, and the lightbox stays open.
    if (renamedTo != null) {
        vm.reloadAlbum()
        onDone()
    }
}

@Composable
private fun RowScope.MapToggleLabel(showMap: MutableState<Boolean>) {
    Icon(MpdIcons.pin, null, Modifier.size(16.dp), MpdBlue)
    Spacer(Modifier.width(6.dp))
    Text(
        stringResource(if (showMap.value) Res.string.exif_map_close else Res.string.exif_map_open),
        color = MpdBlue, fontSize = 14.sp,
    )
}

private fun getSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value
private fun setSearchQuery(searchQuery: MutableState<String>, value: String) { searchQuery.value = value }
private fun isSearchBusy(searchBusy: MutableState<Boolean>): Boolean = searchBusy.value
private fun setSearchBusy(searchBusy: MutableState<Boolean>, value: Boolean) { searchBusy.value = value }
private fun getMapCenter(mapCenter: MutableState<Pair<Double, Double>>): Pair<Double, Double> = mapCenter.value
private fun setMapCenter(mapCenter: MutableState<Pair<Double, Double>>, value: Pair<Double, Double>) { mapCenter.value = value }

/** Ortssuche per Nominatim: Treffer setzt Pin und Kartenmitte, sonst Statusmeldung. */
private fun searchPlace(
    scope: CoroutineScope, searchQuery: MutableState<String>, searchBusy: MutableState<Boolean>,
    cGoldLt: Color, pinLat: MutableState<Double>, pinLon: MutableState<Double>,
    mapCenter: MutableState<Pair<Double, Double>>, status: MutableState<Pair<String, Color>>,
) {
    val q = getSearchQuery(searchQuery).trim()
    // Blank queries are ignored, and so is a second trigger while a search is running.
    if (q.isEmpty() || isSearchBusy(searchBusy)) return
    // Set before launching, so a repeated tap in the same frame already sees the busy flag.
    setSearchBusy(searchBusy, true)
    scope.launch {
        try {
            // A null result from suche counts as "place not found", not as an error.
            val result = Nominatim.suche(q)?.let { it.lat to it.lon }
            if (result != null) {
                pinLat.value = result.first
                pinLon.value = result.second
                setMapCenter(mapCenter, result)
                // The query is cleared only on a hit, so after a miss or error the user can
                // correct the text.
                setSearchQuery(searchQuery, "")
            } else {
                status.value = Texte.t(Res.string.exif_place_not_found) to cGoldLt
            }
        } catch (e: Exception) {
            // e.message can be null and is passed to the text unchanged.
            status.value = Texte.t(Res.string.exif_search_failed, e.message) to MpdRed
        } finally {
            // Runs on a hit, on a miss and on an exception, so the spinner always stops and the
            // next search is not blocked forever.
            setSearchBusy(searchBusy, false)
        }
    }
}

private fun onSearchQueryChange(searchQuery: MutableState<String>, it: String) {
    setSearchQuery(searchQuery, it)
}

@Composable
private fun SearchTrailingIcon(searchBusy: MutableState<Boolean>) {
    if (isSearchBusy(searchBusy)) {
        CircularProgressIndicator(Modifier.size(18.dp))
    } else {
        Icon(MpdIcons.search, stringResource(Res.string.exif_search), Modifier.size(20.dp), MpdBlue)
    }
}

private fun onPinMoved(pinLat: MutableState<Double>, pinLon: MutableState<Double>, la: Double, lo: Double) {
    pinLat.value = la
    pinLon.value = lo
}

/** Höhe nur übernehmen, wenn sie aus Ziffern, '-' und '.' besteht. */
private fun onAltChange(alt: MutableState<String>, v: String) {
    // An empty string passes, because all() is true on empty input, so the field can be cleared.
    if (v.all { it.isDigit() || it == '-' || it == '.' }) {
        alt.value = v
    }
}
