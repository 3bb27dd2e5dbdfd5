/*
 * Looks up the typed place with Nominatim, then either shows a not-found message or adds a pin and
 * centres the map on it.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MapPin
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.map_not_found
import de.mivano.mpd.state.Texte
import de.mivano.mpd.ui.karte.KartenZustand
import de.mivano.mpd.util.Nominatim

/** Sucht den eingegebenen Ort und setzt bei einem Treffer einen Pin samt Kartenausschnitt. */
suspend fun addMapSearch(
    vm: AppViewModel,
    zustand: KartenZustand,
    search: MutableState<String>,
    searching: MutableState<Boolean>,
    pins: SnapshotStateList<MapPin>,
) {
    val hit = Nominatim.suche(search.value)
    // The busy flag is cleared before branching, so it resets after both a hit and a miss.
    searching.value = false
    if (hit == null) vm.meldung(Texte.t(Res.string.map_not_found), true)
    else {
        addPin(pins, hit.lat, hit.lon, hit.label)
        zustand.setze(hit.lat, hit.lon, 10)
        // Cleared only after a hit, so a miss leaves the text for correcting.
        search.value = ""
    }
}
