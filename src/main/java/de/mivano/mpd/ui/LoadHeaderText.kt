package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.PdxElement

/** Ohne Titel lädt der Dialog die Kopfzeile der Datei über fetchTextHead;
 *  schlägt das fehl, bleibt die Kopfzeile null. */
internal suspend fun loadHeaderText(elem: PdxElement, adresse: String?, vm: AppViewModel, kopfzeile: MutableState<String?>) {
    if (elem.title.isNullOrBlank() && adresse != null) {
        // Any failure writes null here and replaces a header loaded earlier.
        kopfzeile.value = runCatching { vm.api.fetchTextHead(adresse) }.getOrNull()
    }
}
