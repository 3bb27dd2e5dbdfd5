package de.mivano.mpd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.Thumbnails
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_cover_deleted_x
import de.mivano.mpd.shared.res.vm_err_delete_failed_x
import de.mivano.mpd.state.modifiedOf
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException

class AppViewModel(
    val api: MpdApi,
) : ViewModel() {

    /** Zuletzt entferntes Element; null = keins. */
    private var lastRemoved: RemovedElement? = null

    /** Löscht die Datei des vorgemerkten Elements im Backend und entfernt das Element aus dem Album. */
    fun performDeleteFile() {
        val elem = pendingDelete ?: return
        // The request is cleared before the album and file checks, so a missing album or an
        // element without a file drops it silently, and a second call does nothing.
        pendingDelete = null
        val open = openAlbum ?: return
        val file = elem.file ?: return
        viewModelScope.launch {
            try {
                val resp = api.deleteFile(baseUrl, open.summary.space, open.summary.name, file, confirm = true)
                // When the backend already removed the element from its JSON, it is only removed
                // locally with auto-save off, and the newer modified stamp is fetched.
                if (resp.removedFromJson) {
                    // Das Backend hat das Element schon aus dem JSON entfernt: nur lokal entfernen
                    // und den modified-Stempel frisch vom Backend übernehmen.
                    removeElement(elem.id, autoSave = false)
                    // If this refetch fails, the error is swallowed and the old modified stamp
                    // stays in place.
                    val fresh = runCatching { api.album(baseUrl, open.summary.space, open.summary.name) }
                        .getOrNull()
                    if (fresh != null) {
                        openAlbum = openAlbum?.copy(
                            modified = modifiedOf(fresh.raw),
                        )
                    }
                } else {
                    removeElement(elem.id)
                }
                // Cleared after the removal, so the element whose file was deleted is not kept as
                // the last removed one.
                lastRemoved = null
                if (resp.wasThumbnail) {
                    deleteNotice = t(Res.string.vm_cover_deleted_x, file)
                }
            } catch (e: MpdHttpException) {
                // On failure, removeElement was never reached, so the element stays in the album.
                // Other exception types are not caught here.
                deleteNotice = t(Res.string.vm_err_delete_failed_x, e.detail)
            } catch (e: IOException) {
                deleteNotice = t(Res.string.vm_err_delete_failed_x, e.message)
            }
        }
    }

    /** Setzt den Stil eines Trenners; "line" ist der Standard und wird nicht gespeichert. */
    fun setSeparatorStyle(id: String, style: String) = updateElement(id,
        typed = { it.copy(style = style.takeUnless { s -> s == "line" }) },
        raw = { json ->
            val merged = if (style == "line") (json - "style")
                         else json + JsonObject(mapOf("style" to JsonPrimitive(style)))
            JsonObject(merged)
        },
    )

    /** Die nächste freie ID (mindestens 4-stellig). */
    private fun generateId(album: OpenAlbum): String {
        // IDs that are not integers are skipped. For example, "0007", "0012" and "abc" give 13,
        // which becomes "0013". An album with no numeric IDs starts at "0001".
        val max = album.rawElements.mapNotNull {
            it["id"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        }.maxOrNull() ?: 0
        // The padding only sets a minimum width, so 10000 stays five digits.
        return (max + 1).toString().padStart(4, '0')
    }

    /** Fügt ein Element ein, baut die Foto-Liste neu auf und stößt Auto-Save an. */
    private fun insertElement(afterId: String?, typedElem: PdxElement, rawElem: JsonObject) {
        // Setzt item hinter das Element mit afterId, sonst ans Ende.
        fun <T> List<T>.inserted(afterId: String?, item: T, idOf: (T) -> String?): List<T> {
            // A null or unknown afterId appends the item. Otherwise it goes after the first
            // matching ID.
            val idx = indexOfFirst { idOf(it) == afterId }
            return if (afterId == null || idx < 0) this + item
                   else take(idx + 1) + item + drop(idx + 1)
        }

        val open = openAlbum ?: return
        val newElems = open.elements.inserted(afterId, typedElem) { it.id }
        val (photos, photoIndexById) = buildPhotos(newElems)
        // The raw list uses the same insertion rule as the typed list, so both keep the new
        // element at the same position.
        val newRaw = open.rawElements.inserted(afterId, rawElem) {
            it["id"]?.jsonPrimitive?.contentOrNull
        }
        // Photos and videos count as media, and text counts as text. Separators change neither
        // counter.
        openAlbum = open.copy(
            elements = newElems,
            photos = photos,
            photoIndexById = photoIndexById,
            mediaCount = open.mediaCount + if (typedElem.type == "photo" || typedElem.type == "video") 1 else 0,
            textCount = open.textCount + if (typedElem.type == "text") 1 else 0,
            rawElements = newRaw,
        )
        // The undo entry receives the state from before the change.
        merkeUndo(open)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    /** Fügt ein Medien-Element vom Typ [type] für eine Datei des Albums ein;
     *  gibt die neue ID zurück, oder null außerhalb des Bearbeitungsmodus. */
    fun addMediaElement(afterId: String?, file: String, type: String): String? {
        val open = openAlbum ?: return null
        if (!isEditMode) return null
        val id = generateId(open)
        val sp = open.summary.space
        val al = open.summary.name
        val typed = PdxElement(
            id = id,
            type = type,
            file = file,
            thumbnails = Thumbnails(
                small = MpdApi.thumbnailPath(sp, al, file, "sm"),
                medium = MpdApi.thumbnailPath(sp, al, file, "m"),
                large = MpdApi.thumbnailPath(sp, al, file, "xl"),
                full = MpdApi.thumbnailPath(sp, al, file, "full"),
            ),
            original = MpdApi.originalPath(sp, al, file),
        )
        val raw = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("type", JsonPrimitive(type))
            put("file", JsonPrimitive(file))
        }
        insertElement(afterId, typed, raw)
        return id
    }

    /** Setzt den Albumtitel; leere oder unveränderte Werte werden ignoriert. */
    fun setAlbumTitle(title: String) {
        val open = openAlbum ?: return
        val t = title.trim()
        // The title is compared after trimming, so added whitespace alone does not mark the album
        // as changed.
        if (t.isEmpty() || t == open.title) return
        openAlbum = open.copy(
            title = t,
            rawMeta = JsonObject(open.rawMeta + ("title" to JsonPrimitive(t))),
        )
        merkeUndo(open)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    /** Setzt das Albumjahr (1800 bis 2099); unveränderte Werte werden ignoriert. */
    fun setAlbumYear(year: Int) {
        val open = openAlbum ?: return
        // Years outside the range are ignored without any feedback.
        if (year !in 1800..2099 || year == open.summary.year) return
        openAlbum = open.copy(
            summary = open.summary.copy(year = year),
            rawMeta = JsonObject(open.rawMeta + ("year" to JsonPrimitive(year))),
        )
        merkeUndo(open)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    /** Fügt einen leeren Textabschnitt ein und öffnet ihn direkt zum Bearbeiten. */
    fun addTextElement(afterId: String?) {
        val open = openAlbum ?: return
        if (!isEditMode) return
        val id = generateId(open)
        val typed = PdxElement(id = id, type = "text", text = "")
        val raw = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("type", JsonPrimitive("text"))
            put("text", JsonPrimitive(""))
        }
        insertElement(afterId, typed, raw)
        // Set after the insert, so the new text section opens for editing straight away.
        editingElementId = id
    }

    /** Fügt einen Trenner ein; leere Beschriftung und Stil "line" werden nicht gespeichert. */
    fun addSeparator(afterId: String?, label: String, style: String) {
        val open = openAlbum ?: return
        if (!isEditMode) return
        val id = generateId(open)
        // A blank or whitespace-only label becomes null and is left out of the raw JSON.
        val l = label.trim().ifEmpty { null }
        val st = style.takeUnless { it == "line" }
        val typed = PdxElement(id = id, type = "separator", label = l, style = st)
        val raw = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("type", JsonPrimitive("separator"))
            if (l != null) put("label", JsonPrimitive(l))
            if (st != null) put("style", JsonPrimitive(st))
        }
        insertElement(afterId, typed, raw)
    }

}
