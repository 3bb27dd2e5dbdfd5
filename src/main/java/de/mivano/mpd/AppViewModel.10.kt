package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import de.mivano.mpd.api.PdxElement
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class AppViewModel : ViewModel() {

    private var autoSaveJob: Job? = null

    /** Zuletzt entferntes Element, für undoRemove */
    private var lastRemoved: RemovedElement? = null

    // ── Neu laden ────────────────────────────────────────────

    fun frischenStandHolen() {
        // Skips the reload while edits are unsaved or failed to save, or while an auto-save is
        // still running, because a reload would replace the local edits with the stored state.
        if (openAlbum == null) return
        // Lokale Änderungen nicht überschreiben
        if (saveState == SaveState.Unsaved || saveState == SaveState.Error) return
        // Auto-Save läuft noch → erst abwarten
        if (autoSaveJob?.isActive == true) return
        reloadAlbum()
    }

    // ── Text-Elemente ────────────────────────────────────────

    fun startTextEdit(id: String) {
        if (isEditMode) editingElementId = id
    }

    fun closeTextEdit() {
        editingElementId = null
    }

    private fun updateElement(
        id: String,
        typed: (PdxElement) -> PdxElement,
        raw: (JsonObject) -> JsonObject,
    ) {
        val album = openAlbum ?: return
        // The typed and raw lists are both changed by id so they stay in step. The one that is
        // saved is found by its "id" string.
        val newElements = album.elements.map { if (it.id == id) typed(it) else it }
        val newRaw = album.rawElements.map {
            if (it["id"]?.jsonPrimitive?.contentOrNull == id) raw(it) else it
        }
        openAlbum = album.copy(elements = newElements, rawElements = newRaw)
        // The undo snapshot is the album from before the change.
        merkeUndo(album)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    fun commitTextEdit(id: String, newText: String) {
        val trimmed = newText.trim()
        val current = openAlbum?.elements?.find { it.id == id } ?: return
        // A null text counts as empty, and the new text is trimmed before the check, so a change
        // in whitespace alone saves nothing.
        if ((current.text ?: "") == trimmed) return   // kein Änderung → nichts speichern
        updateElement(id, { it.copy(text = trimmed) }) { JsonObject(it + ("text" to JsonPrimitive(trimmed))) }
    }

    // ── Löschen + Rückgängig ─────────────────────────────────

    fun removeElement(id: String, autoSave: Boolean = true): String? {
        val album = openAlbum ?: return null
        val typedIndex = album.elements.indexOfFirst { it.id == id }
        val rawIndex   = album.rawElements.indexOfFirst {
            it["id"]?.jsonPrimitive?.contentOrNull == id
        }
        // The element must exist in both lists. Otherwise nothing is removed and null is returned.
        if (typedIndex < 0 || rawIndex < 0) return null

        val typed    = album.elements[typedIndex]
        // Returns a name for the removed element, tried in order: file, label, title, the first 30
        // characters of non-blank text, then the type.
        val fileName = typed.file
            ?: typed.label
            ?: typed.title
            ?: typed.text?.take(30)?.takeIf { it.isNotBlank() }
            ?: typed.type   // Fallback: nie null zurückgeben wenn Element gelöscht wird

        // Only one removal is kept, so each new removal replaces the previous undo entry.
        lastRemoved = RemovedElement(typed, album.rawElements[rawIndex], typedIndex, rawIndex)

        val newElements = album.elements.filterIndexed { i, _ -> i != typedIndex }
        // Photos and their index map are rebuilt because removing an element shifts the positions
        // after it.
        val (newPhotos, newPhotoIndexById) = buildPhotos(newElements)
        openAlbum = album.copy(
            rawElements = album.rawElements.filterIndexed { i, _ -> i != rawIndex },
            elements    = newElements,
            photos      = newPhotos,
            photoIndexById = newPhotoIndexById,
            mediaCount  = album.mediaCount - if (typed.type == "photo" || typed.type == "video") 1 else 0,
            textCount   = album.textCount   - if (typed.type == "text") 1 else 0,
        )

        if (editingElementId == id) editingElementId = null
        // With autoSave false, no undo snapshot is taken and the save state stays unchanged.
        if (autoSave) { merkeUndo(album); saveState = SaveState.Unsaved; scheduleAutoSave() }
        return fileName
    }

    fun undoRemove() {
        val removed = lastRemoved ?: return
        // Cleared before the album check, so undoing a removal works at most once.
        lastRemoved = null
        val album = openAlbum ?: return

        val newElements = album.elements.toMutableList()
            .also { it.add(removed.typedIndex.coerceAtMost(it.size), removed.typed) }
        val (newPhotos, newPhotoIndexById) = buildPhotos(newElements)
        openAlbum = album.copy(
            rawElements = album.rawElements.toMutableList()
                .also { it.add(removed.rawIndex.coerceAtMost(it.size), removed.raw) },
            elements    = newElements,
            photos      = newPhotos,
            photoIndexById = newPhotoIndexById,
            mediaCount  = album.mediaCount + if (removed.typed.type == "photo" || removed.typed.type == "video") 1 else 0,
            textCount   = album.textCount   + if (removed.typed.type == "text") 1 else 0,
        )
        merkeUndo(album)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    // ── Gesperrte Bilder ein-/ausblenden ─────────────────────

    fun toggleShowLocked() {
        val album = openAlbum ?: return
        val newShow = !album.showLocked
        val (newPhotos, newPhotoIndexById) = buildPhotos(album.elements, showLocked = newShow)
        openAlbum = album.copy(
            showLocked     = newShow,
            photos         = newPhotos,
            photoIndexById = newPhotoIndexById,
            rawMeta        = JsonObject(album.rawMeta + ("show_locked" to JsonPrimitive(newShow)))
        )
        // Read-only albums still switch the view but are never marked for saving.
        if (!album.readOnly) { merkeUndo(album); saveState = SaveState.Unsaved; scheduleAutoSave() }
    }

    // ── Sperren ──────────────────────────────────────────────

    fun toggleLocked(id: String) {
        // The return inside the elvis leaves the function when no element has this id.
        val newLocked = !(openAlbum?.elements?.find { it.id == id }?.locked ?: return)
        updateElement(id, { it.copy(locked = newLocked) }) { JsonObject(it + ("locked" to JsonPrimitive(newLocked))) }
    }

    // ── Weitere Inline-Edit-Aktionen (gleiches Muster wie commitTextEdit) ──

    fun setSeparatorLabel(id: String, label: String) {
        val trimmed = label.trim()
        val current = openAlbum?.elements?.find { it.id == id } ?: return
        if ((current.label ?: "") == trimmed) return
        updateElement(id, { it.copy(label = trimmed) }) { JsonObject(it + ("label" to JsonPrimitive(trimmed))) }
    }

    fun setTextStyle(id: String, style: String) {
        // Unlike the text setters, this has no no-change check, so it always marks the album
        // unsaved.
        updateElement(id, { it.copy(style = style) }) { JsonObject(it + ("style" to JsonPrimitive(style))) }
    }

    fun setQuoteSource(id: String, source: String) {
        val trimmed = source.trim()
        val current = openAlbum?.elements?.find { it.id == id } ?: return
        if ((current.source ?: "") == trimmed) return
        updateElement(id, { it.copy(source = trimmed) }) { JsonObject(it + ("source" to JsonPrimitive(trimmed))) }
    }

    // ── Links ────────────────────────────────────────────────

    /** Id des Links, der gerade bearbeitet wird */
    var editingLinkId by mutableStateOf<String?>(null)

    fun updateLink(id: String, url: String, title: String, note: String) {
        val trimmedUrl = url.trim()
        // An empty URL is rejected, but the title and note may be empty.
        if (trimmedUrl.isEmpty()) return
        val trimmedTitle = title.trim()
        val trimmedText  = note.trim()
        updateElement(
            id,
            { it.copy(url = trimmedUrl, title = trimmedTitle, text = trimmedText) },
            {
                JsonObject(
                    it + mapOf(
                        "url" to JsonPrimitive(trimmedUrl),
                        "title" to JsonPrimitive(trimmedTitle),
                        "text" to JsonPrimitive(trimmedText),
                    )
                )
            },
        )
    }

    // ── Datei löschen ────────────────────────────────────────

    /** UI-Zustand: welches Element wartet auf Bestätigung zum Löschen */
    var pendingDelete   by mutableStateOf<PdxElement?>(null); private set

    /** Kurze Statusmeldung zum Löschen */
    var deleteNotice    by mutableStateOf<String?>(null); private set

    fun requestDeleteFile(elem: PdxElement) { pendingDelete = elem }
    fun cancelDeleteFile()    { pendingDelete = null }
    fun clearDeleteNotice()   { deleteNotice = null }

}
