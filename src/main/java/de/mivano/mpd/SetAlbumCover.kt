package de.mivano.mpd

import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_err_copy_failed
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Jenes Bild als Galerie-Cover übernehmen, von dem [elem] stammt. Für ein Bild
 * aus einem anderen Ordner erzeugt der Server zuerst eine Kopie als Thumbnail
 * in diesem Ordner.
 * [onDone] liefert die Fehlermeldung oder null bei Erfolg.
 */
fun AppViewModel.setAlbumCover(elem: PdxElement, album: OpenAlbum, file: String, onDone: (String?) -> Unit) {
    viewModelScope.launch {
        val thumbName = try {
            val sourceAlbum = elem.sourceAlbum
            // Only a picture from another folder needs a copy. Otherwise the given file name is
            // used unchanged.
            if (sourceAlbum != null)
                api.coverFromSource(baseUrl, album.summary.space, album.summary.name, sourceAlbum, file)
            else file
        } catch (e: Exception) {
            onDone(e.message ?: t(Res.string.vm_err_copy_failed))
            return@launch
        }
        // openAlbum is re-read after the suspending call. If no album or another album is open by
        // then, nothing is changed and onDone is never called.
        val current = openAlbum?.takeIf { it.summary.space == album.summary.space && it.summary.name == album.summary.name }
            ?: return@launch
        // Adding the pair replaces any existing thumbnail entry and keeps all other metadata keys.
        val newMeta = JsonObject(current.rawMeta + ("thumbnail" to JsonPrimitive(thumbName)))
        openAlbum = current.copy(
            summary = current.summary.copy(thumbnail = thumbName),
            rawMeta = newMeta,
        )
        // Albenliste neu laden lassen, damit das neue Cover erscheint.
        albums = null
        // Das Cover ist Teil der Galerie-Metadaten und wird automatisch gespeichert.
        saveState = SaveState.Unsaved
        scheduleAutoSave()
        onDone(null)
    }
}
