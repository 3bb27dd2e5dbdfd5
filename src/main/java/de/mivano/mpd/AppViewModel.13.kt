package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_err_delete_failed
import de.mivano.mpd.shared.res.vm_err_restore_failed
import de.mivano.mpd.state.serverUnreachable
import de.mivano.mpd.state.updateBody
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

open class AppViewModel : ViewModel() {

    private var autoSaveJob: Job? = null

    private var saveIdleJob: Job? = null

    // User confirmed "Save empty album" once; reset by the next save.
    private var emptySaveApproved = false

    /** Delete the current album on the server, then close it. Leaves `pendingUndoDelete`
     *  holding an undo window instead of forgetting the backup immediately. */
    fun deleteCurrentAlbum(onError: (String) -> Unit) {
        val album = openAlbum ?: return
        viewModelScope.launch {
            try {
                val backup = api.deleteAlbum(baseUrl, album.summary.space, album.summary.name)
                // No undo is offered when the server returns no backup.
                pendingUndoDelete = backup?.let { DeletedAlbum(album.summary.space, album.summary.name, album.title, it) }
                closeAlbum()
                albums = null
            } catch (e: Exception) {
                onError(e.message ?: t(Res.string.vm_err_delete_failed))
            }
        }
    }

    /** Undo the last removal: restore the server backup, then refresh the browser. */
    fun undoDeleteAlbum(onError: (String) -> Unit) {
        val snap = pendingUndoDelete ?: return
        // Cleared before the request so a second call cannot restore twice; if the restore fails,
        // the snapshot is gone.
        pendingUndoDelete = null
        viewModelScope.launch {
            try {
                api.undoDeleteAlbum(baseUrl, snap.space, snap.name, snap.backup)
                albums = null
                loadAlbums()
            } catch (e: Exception) {
                onError(e.message ?: t(Res.string.vm_err_restore_failed))
            }
        }
    }

    var conflictOpen by mutableStateOf(false)
        private set

    fun resolveConflict(reload: Boolean) {
        conflictOpen = false
        if (reload) {
            // Cancel any pending auto-save so it cannot overwrite the album being reloaded.
            autoSaveJob?.cancel()
            saveState = SaveState.Idle
            reloadAlbum()
        } else {
            // Keep the local edits: clear the base version and save again.
            openAlbum = openAlbum?.copy(baseModified = null)
            saveNow()
        }
    }

    // "Save anyway?" dialog for an album that has no elements
    var emptySaveConfirmOpen by mutableStateOf(false)
        private set

    fun answerEmptySave(confirmed: Boolean) {
        emptySaveConfirmOpen = false
        if (confirmed) {
            emptySaveApproved = true
            saveNow()
        } else {
            saveState = SaveState.Unsaved   // keep editing
        }
    }

    private suspend fun save(album: OpenAlbum) {
        // A save already in flight is never overlapped; this one is retried through the auto-save
        // schedule instead.
        if (saveState == SaveState.Saving) {       // don't overlap saves
            scheduleAutoSave()
            return
        }
        if (album.rawElements.isEmpty() && !emptySaveApproved) {
            emptySaveConfirmOpen = true        // ask before saving an empty album
            return
        }
        // The approval covers exactly one save, so the next empty album asks again.
        emptySaveApproved = false
        saveIdleJob?.cancel()
        saveState = SaveState.Saving
        saveError = null
        val body = updateBody(album.rawMeta, album.rawElements)
        try {
            val text = api.updateAlbum(baseUrl, album.summary.space, album.summary.name, body, album.baseModified)
            // Take the server's new modified value as the base for the next save
            val newModified = runCatching {
                // If the response is not JSON or has no "modified" field, newModified is null and
                // the next save is sent with no base version.
                Json.parseToJsonElement(text).jsonObject["modified"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            openAlbum = openAlbum?.let {
                val meta: JsonObject =
                    if (newModified != null) JsonObject(it.rawMeta + ("modified" to JsonPrimitive(newModified)))
                    else it.rawMeta
                it.copy(rawMeta = meta, baseModified = newModified)
            }
            saveState = SaveState.Saved
            // The "Saved" state drops back to Idle after 2 s unless another save has changed the
            // state by then; the next save cancels this job.
            saveIdleJob = viewModelScope.launch {
                delay(2000)
                if (saveState == SaveState.Saved) saveState = SaveState.Idle
            }
            refreshEnrichment()     // the save changed the album
        } catch (e: MpdHttpException) {
            // A 409 keeps the edits as Unsaved and lets the user choose between reloading and
            // overwriting.
            if (e.code == 409) {
                saveState = SaveState.Unsaved
                conflictOpen = true
            } else {
                saveState = SaveState.Error
                saveError = e.detail
            }
        } catch (e: java.io.IOException) {
            saveState = SaveState.Error
            saveError = serverUnreachable(e)
        }
    }

}
