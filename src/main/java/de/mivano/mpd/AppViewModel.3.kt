package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.FolderCandidate
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.ThumbCrop
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_err_delete_failed
import de.mivano.mpd.shared.res.vm_err_scan_failed
import de.mivano.mpd.state.modifiedOf
import de.mivano.mpd.state.updateBody
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class AppViewModel(
    private val settings: SettingsStore,
    val api: MpdApi,
) : ViewModel() {

    /**
     * Lädt das Album, wendet [patch] auf dessen `meta` an (null-Wert = Schlüssel
     * entfernen) und schreibt das Album mit unveränderten Elementen zurück.
     */
    private suspend fun patchOnce(base: String, summary: AlbumSummary, patch: Map<String, JsonElement?>) {
        val env = api.album(base, summary.space, summary.name)
        // With no meta, an empty object is used so the patch still applies.
        val meta = env.raw["meta"]?.jsonObject ?: buildJsonObject {}
        // Entries apply in map order. A null value removes the key, any other value adds or
        // overwrites it. Example: meta {title:"A", thumbnail_crop:{…}} with patch
        // thumbnail="x.jpg", thumbnail_crop=null gives {title:"A", thumbnail:"x.jpg"}.
        val newMeta = patch.entries.fold(meta) { acc, (k, v) ->
            if (v == null) JsonObject(acc - k) else JsonObject(acc + (k to v))
        }
        // Elements are written back unchanged. If there are none, an empty list is sent.
        val elements = env.raw["elements"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        // Passes the modification value read in the same album load, not a freshly fetched one.
        api.updateAlbum(base, summary.space, summary.name, updateBody(newMeta, elements), env.raw.modifiedOf())
    }

    fun setCoverFromTile(summary: AlbumSummary, filename: String, onDone: (String?) -> Unit) =
        patchAlbumMeta(summary, mapOf("thumbnail" to JsonPrimitive(filename), "thumbnail_crop" to null), onDone)

    fun renameAlbumFromTile(summary: AlbumSummary, title: String, onDone: (String?) -> Unit) =
        patchAlbumMeta(summary, mapOf("title" to JsonPrimitive(title.trim())), onDone)

    fun setCoverCrop(summary: AlbumSummary, crop: ThumbCrop?, onDone: (String?) -> Unit) {
        val obj = crop?.let { buildJsonObject { put("x", JsonPrimitive(it.x)); put("y", JsonPrimitive(it.y)); put("w", JsonPrimitive(it.w)); put("h", JsonPrimitive(it.h)) } }
        // A null crop becomes a null patch value, which removes thumbnail_crop.
        patchAlbumMeta(summary, mapOf("thumbnail_crop" to obj), onDone)
    }

    /**
     * Album über den Tile löschen. Liefert der Server einen Backup-Zeitstempel,
     * wird das Album als [pendingUndoDelete] gemerkt (Undo-Toast im UI).
     * Danach wird die Albenliste verworfen und neu geladen.
     * Fehler: Exception-Text via [onError] (Fehler-Toast im UI).
     */
    fun deleteAlbumFromTile(summary: AlbumSummary, onError: (String) -> Unit) {
        // Without a base URL nothing happens, and onError is not called.
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            try {
                val backupTs = api.deleteAlbum(base, summary.space, summary.name)
                // Ohne Backup-Zeitstempel kein Undo.
                pendingUndoDelete = backupTs?.let {
                    DeletedAlbum(
                        summary.space,
                        summary.name,
                        summary.title.ifBlank { summary.name },
                        it
                    )
                }
                // Albenliste verwerfen und neu vom Server laden.
                setAlbums(null)
                loadAlbums()
            } catch (e: Exception) {
                // Rethrow cancellation so that a cancelled coroutine, for example after the
                // ViewModel is cleared, is not reported as a delete failure.
                if (e is CancellationException) throw e
                onError(e.message ?: t(Res.string.vm_err_delete_failed))
            }
        }
    }

    // ---- "Create Album" — Ordner-Ideen (GET /albums/without_json) ----
    var createAlbumOpen by mutableStateOf(false)

    /** `null` = nicht geladen / Laden läuft, [] = leer, sonst Ordner-Kandidaten. */
    var folderCandidates by mutableStateOf<List<FolderCandidate>?>(null)

    var folderCandidatesError by mutableStateOf<String?>(null)

    /**
     * GET /albums/without_json → Ordner auf dem MPD-Server, die noch keinem
     * Album zugeordnet sind. Grundlage für die Ordner-Auswahl von "Create Album".
     */
    fun loadFolderCandidates() {
        val base = settings.baseUrl ?: return
        // Null means loading. If loading fails, it stays null and only the error is set.
        folderCandidates = null
        folderCandidatesError = null
        viewModelScope.launch {
            try {
                folderCandidates = api.albumsWithoutJson(base).folders
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                folderCandidatesError = e.message ?: t(Res.string.vm_err_scan_failed)
            }
        }
    }

}
