package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_err_http_x
import de.mivano.mpd.state.modifiedOf
import de.mivano.mpd.state.serverUnreachable
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

open class AppViewModel : ViewModel() {

    fun loadAlbums() {
        // Once albums are set, they are never reloaded. While the value is still null, for example
        // after a failed request, each call tries again.
        if (albums != null) return
        viewModelScope.launch {
            setAlbumsError(null)
            try { setAlbums(api.albums(baseUrl)) }
            catch (e: MpdHttpException) { setAlbumsError(t(Res.string.vm_err_http_x, e.code.toString(), e.detail)) }
            catch (e: java.io.IOException) { setAlbumsError(e.serverUnreachable()) }
        }
    }

    // Öffnet ein Album. Optional direkt mit der Lightbox auf einem bestimmten Bild.
    fun openAlbum(summary: AlbumSummary, showFile: String? = null) {
        // Doppel-Klick / mehrfaches Auslösen darf nicht zwei Requests feuern.
        if (albumLoading) return
        viewModelScope.launch {
            setAlbumLoading(true)
            setAlbumsError(null)
            val space = summary.space
            pendingSpace = space
            try {
                val envelope = api.album(baseUrl, space, summary.name)
                val content = envelope.content
                val (photos, idx) = buildPhotos(content.elements, summary.name, content.meta.showLocked)
                // If the raw envelope has no "meta" or no "elements", the original falls back to
                // an empty object or an empty list.
                setOpenAlbum(
                    OpenAlbum(
                        summary = summary,
                        title = content.meta.title.ifBlank { summary.name },
                        elements = content.elements,
                        photos = photos,
                        elementIdxById = idx,
                        showLocked = content.meta.showLocked,
                        photoCount = content.elements.count { it.type == "photo" || it.type == "video" },
                        textCount = content.elements.count { it.type == "text" },
                        readOnly = content.readOnly,
                        originalMeta = envelope.raw["meta"]?.jsonObject ?: kotlinx.serialization.json.JsonObject(emptyMap()),
                        originalElements = envelope.raw["elements"]?.jsonArray
                            ?.map { it.jsonObject } ?: emptyList(),
                        loadedModified = modifiedOf(envelope.raw),
                    ),
                )
                if (showFile != null) {
                    // If showFile does not match any photo, the album still opens, but without the
                    // lightbox.
                    val i = photos.indexOfFirst { it.file == showFile }
                    if (i >= 0) setLightboxIndex(i)
                }
            } catch (e: MpdHttpException) {
                setAlbumsError(e.detail)
            } catch (e: java.io.IOException) {
                setAlbumsError(e.serverUnreachable())
            } finally {
                // zuverlässig wieder freigeben, egal welcher Ausgang
                setAlbumLoading(false)
            }
        }
        // zuständigen Papierkorb-Stand für dieses Space neu holen
        recycleBySpace.remove(summary.space)
        // This runs as soon as the request is launched, not after it finishes. The cached recycle
        // state for the space is therefore dropped and refetched even when the album load fails.
        loadRecycleStatusForSpaces(setOf(summary.space))
    }

    // ------------------------------------------------------------------------------------
    // Bearbeiten (Edit-Mode)
    // ------------------------------------------------------------------------------------

    var isEditMode by mutableStateOf(false); private set
    var editingElementId by mutableStateOf<String?>(null); private set
    var saveState by mutableStateOf(SaveState.Saved)
        internal set
    var saveError by mutableStateOf<String?>(null); private set

    // Undo/Redo
    //
    // Undo sichert den KOMPLETTEN Seitenstand (OpenAlbum) vor einer Änderung. Rückgängig und
    // Wiederholen laufen wie jede andere Änderung über den Auto-Save.
    private val undoStapel = ArrayDeque<OpenAlbum>()
    private val redoStapel = ArrayDeque<OpenAlbum>()
    var canUndo by mutableStateOf(false); private set
    var canRedo by mutableStateOf(false); private set

    // Vor jeder Einzel-Änderung den alten Stand sichern und den Redo-Stapel sausen lassen
    // (jede neue Änderung entwertet "wohin zurückgehen" - klassisches Undo-Verhalten).
    // Es werden höchstens 50 Schritte gehalten.
    private fun merkeUndo(vorher: OpenAlbum) {
        // Outside edit mode no history is recorded, so changes made there cannot be undone.
        if (!isEditMode) return
        undoStapel.addLast(vorher)
        // At most 50 snapshots are kept. The 51st push drops the oldest one.
        while (undoStapel.size > 50) undoStapel.removeFirst()
        redoStapel.clear()
        canUndo = true
        canRedo = false
    }

    // Edit-Mode wird verlassen -> die Stapel passen zum Seitenstand, den es nicht mehr gibt.
    private fun verlaufLeeren() {
        undoStapel.clear()
        redoStapel.clear()
        canUndo = false
        canRedo = false
    }

    fun undo() {
        val album = openAlbum ?: return
        val vorher = undoStapel.removeLastOrNull() ?: return
        // The current state moves to the other stack so that the step can be reversed. Either
        // direction marks the page unsaved and goes through auto-save.
        redoStapel.addLast(album)
        setOpenAlbum(vorher)
        // This is recomputed because taking the last snapshot empties the stack.
        canUndo = undoStapel.isNotEmpty()
        canRedo = true
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    fun redo() {
        val album = openAlbum ?: return
        val nachher = redoStapel.removeLastOrNull() ?: return
        undoStapel.addLast(album)
        setOpenAlbum(nachher)
        canRedo = redoStapel.isNotEmpty()
        canUndo = true
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    fun toggleEditMode() {
        if (isEditMode) {
            // Verlassen: ungespeicherten Stand abspeichern
            editingElementId = null
            isEditMode = false
            // The history is dropped before saving. A previously failed save (Error) is retried
            // here as well.
            verlaufLeeren()
            if (saveState == SaveState.Unsaved || saveState == SaveState.Error) saveNow()
        } else {
            val album = openAlbum ?: return
            // A read-only album never enters edit mode. Without an open album, nothing happens.
            if (album.readOnly) return
            isEditMode = true
            frischenStandHolen()
        }
    }

}
