package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MapPin
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.Thumbnails
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

open class AppViewModel : ViewModel() {

    // ── Auto-save ──────────────────────────────────────────────────────────────

    private var autoSaveJob: Job? = null

    // ── Undo-Delete ────────────────────────────────────────────────────────────

    var pendingUndoDelete: DeletedAlbum? by mutableStateOf(null)

    // ── Sub-element insertion ─────────────────────────────────────────────────

    fun addLink(afterId: String?, url: String, title: String, note: String) {
        // Does nothing without an open album, outside edit mode, or when the URL is blank after
        // trimming.
        val album = getOpenAlbum() ?: return
        if (!isEditMode) return
        val cleanUrl = url.trim(); if (cleanUrl.isEmpty()) return
        val cleanTitle = title.trim(); val cleanNote = note.trim()
        val newId = generateId(album)
        val typedElem = PdxElement(id = newId, type = "link",
            title = cleanTitle.ifEmpty { null }, url = cleanUrl, note = cleanNote.ifEmpty { null })
        val rawElem = buildJsonObject {
            put("id", JsonPrimitive(newId)); put("type", JsonPrimitive("link"))
            put("url", JsonPrimitive(cleanUrl))
            // Blank title or note is left out of the JSON rather than stored as an empty string.
            if (cleanTitle.isNotEmpty()) put("title", JsonPrimitive(cleanTitle))
            if (cleanNote.isNotEmpty()) put("note", JsonPrimitive(cleanNote))
        }
        insertElement(afterId, typedElem, rawElem)
    }

    fun addFolderFile(afterId: String?, file: String, type: String) {
        val album = getOpenAlbum() ?: return
        if (!isEditMode) return
        val newId = generateId(album)
        val space = album.summary.space; val slug = album.summary.name
        // PDFs get no image thumbnails. A PDF in a "document" element is served through a document
        // URL instead.
        val isPdf = file.lowercase().endsWith(".pdf")
        val typedElem = PdxElement(
            id = newId, type = type, file = file,
            thumbnails = when (type) {
                "photo", "document" -> if (isPdf) null else Thumbnails(
                    sm = MpdApi.thumbnailPath(space, slug, file, "sm"),
                    m  = MpdApi.thumbnailPath(space, slug, file, "m"),
                    xl = MpdApi.thumbnailPath(space, slug, file, "xl"),
                    full = MpdApi.thumbnailPath(space, slug, file, "full")
                )
                "video" -> MpdApi.videoThumbPath(space, slug, file).let {
                    // Videos have a single thumbnail reused for sm, m and xl, with no full size.
                    Thumbnails(sm = it, m = it, xl = it)
                }
                else -> null
            },
            original = if (type == "photo") MpdApi.originalPath(space, slug, file) else null,
            documentUrl = if (type == "document" && isPdf)
                "/api/document/$space/${URLEncoder.encode(slug,"UTF-8")}/${URLEncoder.encode(file,"UTF-8")}"
            else null
        )
        // The raw JSON holds only id, type and file. Thumbnail, original and document paths exist
        // only on the typed element.
        val rawElem = buildJsonObject {
            put("id", JsonPrimitive(newId)); put("type", JsonPrimitive(type))
            put("file", JsonPrimitive(file))
        }
        insertElement(afterId, typedElem, rawElem)
    }

    fun addTour(afterId: String?, filename: String) {
        val album = getOpenAlbum() ?: return
        if (!isEditMode) return
        val newId = generateId(album)
        val typedElem = PdxElement(id = newId, type = "tour", file = filename)
        val rawElem = buildJsonObject {
            put("id", JsonPrimitive(newId)); put("type", JsonPrimitive("tour"))
            put("file", JsonPrimitive(filename))
        }
        insertElement(afterId, typedElem, rawElem)
    }

    fun addMap(afterId: String?, title: String, pins: List<MapPin>) {
        val album = getOpenAlbum() ?: return
        // A map with no pins is never inserted.
        if (!isEditMode || pins.isEmpty()) return
        val newId = generateId(album)
        val cleanTitle = title.trim()
        val typedElem = PdxElement(id = newId, type = "map",
            title = cleanTitle.ifEmpty { null }, pins = pins)
        val rawElem = buildJsonObject {
            put("id", JsonPrimitive(newId)); put("type", JsonPrimitive("map"))
            put("pins", JsonArray(pins.map { p -> buildJsonObject {
                put("lat", JsonPrimitive(p.lat)); put("lon", JsonPrimitive(p.lon))
                // Null or blank labels are omitted per pin.
                if (!p.label.isNullOrBlank()) put("label", JsonPrimitive(p.label))
            }}))
            if (cleanTitle.isNotEmpty()) put("title", JsonPrimitive(cleanTitle))
        }
        insertElement(afterId, typedElem, rawElem)
    }

    /** Adds a photo from another album; stores filename + source_album. */
    fun addPhotoFromOtherAlbum(afterId: String?, sourceAlbum: String, file: String) {
        val album = getOpenAlbum() ?: return
        if (!isEditMode) return
        val newId = generateId(album)
        // Paths use the source album's slug but the open album's space.
        val space = album.summary.space
        val typedElem = PdxElement(
            id = newId, type = "photo", file = file, sourceAlbum = sourceAlbum,
            thumbnails = Thumbnails(
                sm = MpdApi.thumbnailPath(space, sourceAlbum, file, "sm"),
                m  = MpdApi.thumbnailPath(space, sourceAlbum, file, "m"),
                xl = MpdApi.thumbnailPath(space, sourceAlbum, file, "xl"),
                full = MpdApi.thumbnailPath(space, sourceAlbum, file, "full")
            ),
            original = MpdApi.originalPath(space, sourceAlbum, file)
        )
        val rawElem = buildJsonObject {
            put("id", JsonPrimitive(newId)); put("type", JsonPrimitive("photo"))
            put("file", JsonPrimitive(file)); put("source_album", JsonPrimitive(sourceAlbum))
        }
        insertElement(afterId, typedElem, rawElem)
    }

    /** Sets the album cover from the element's file in the background. */
    fun setAlbumCover(elem: PdxElement, onDone: (String) -> Unit) {
        val album = getOpenAlbum() ?: return
        // Elements without a file are ignored silently. Unlike the add methods, this does not
        // check edit mode.
        val filename = elem.file ?: return
        viewModelScope.launch { albumCoverUpdate(elem = elem, vm = this@AppViewModel, album = album, filename = filename, onDone = onDone) }
    }

    /**
     * Debounce: each call cancels the pending save, so a burst of edits within 2 s produces one
     * save. The album is read after the delay, so the latest open album is saved, or nothing if
     * none is open by then.
     */
    internal fun scheduleAutoSave() {
        autoSaveJob?.cancel()
        autoSaveJob = viewModelScope.launch {
            delay(2000)
            val album = getOpenAlbum() ?: return@launch
            save(album)
        }
    }

    fun saveNow() {
        val album = getOpenAlbum() ?: return
        // Cancels any pending auto-save so this save is not followed by a redundant one. The album
        // is captured before launching.
        autoSaveJob?.cancel()
        viewModelScope.launch { save(album) }
    }
}
