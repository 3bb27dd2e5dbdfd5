package de.mivano.mpd.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Favoritenstatus je Bildbereich aus dem Album "favoriten".
 *
 * Toggle fügt einen neuen "photo"-Eintrag (optional mit "source_album")
 * hinzu bzw. entfernt den passenden photo-Eintrag. Vor jedem Schreiben wird
 * das Album frisch vom Server gelesen. Bei 409 wird einmal frisch gelesen
 * und wiederholt; ein weiterer Fehler wird wie jeder andere HTTP-Fehler
 * über [error] gemeldet.
 *
 * Fehlt das Album (404), wird es leer angelegt (createEmptyAlbum) und
 * erneut gelesen.
 *
 * Mehrere Schreibaufträge laufen seriell (Mutex).
 */
class FavoritesState(
    private val api: MpdApi,
    private val baseUrl: () -> String,
    private val scope: CoroutineScope,
) {
    /** space -> Mitgliedsschlüssel "quellalbum/datei". Fehlt der Key,
     * ist der Bereich noch nicht geladen. */
    private val sets = mutableStateMapOf<String, Set<String>>()

    /** Fehlertext als Zustand; null bedeutet kein Fehler. */
    var error by mutableStateOf<String?>(null)

    private val gate = Mutex()

    private fun key(album: String, file: String) = "$album/$file"

    fun isFavorite(p: Photo): Boolean = sets[p.space]?.contains(key(p.album, p.file)) == true

    fun ensureLoaded(space: String) {
        if (space in sets) return
        // Registering the empty set before loading makes repeated calls for the same space start
        // only one load; until the load finishes, isFavorite reports false.
        sets[space] = emptySet()
        scope.launch {
            // Fehler beim Laden werden bewusst verschluckt; der Bereich
            // bleibt dann mit leerer Menge eingetragen.
            runCatching {
                val env = api.album(baseUrl(), space, "favoriten")
                // A missing source_album counts as "favoriten", the same rule toggleOnce uses to
                // match and to write entries, so the keys agree.
                sets[space] = env.raw["elements"]?.jsonArray
                    ?.map { it.jsonObject }
                    ?.filter { it["type"]?.jsonPrimitive?.contentOrNull == "photo"
                        && it["file"]?.jsonPrimitive?.contentOrNull != null }
                    ?.map { key(it["source_album"]?.jsonPrimitive?.contentOrNull ?: "favoriten",
                        it["file"]!!.jsonPrimitive.content) }
                    ?.toSet() ?: emptySet()
            }
        }
    }

    fun toggle(p: Photo) {
        scope.launch {
            // Toggles run one after another, so each read-modify-write starts from the album as
            // the previous toggle left it.
            gate.withLock {
                // MPD- und I/O-Fehler werden als Fehlertext gemeldet statt
                // an scope weitergereicht.
                try {
                    toggleOnce(p)
                } catch (e: MpdHttpException) {
                    // 409: einmal frisch lesen und wiederholen, ein
                    // weiterer Fehler wird gemeldet.
                    if (e.code != 409) {
                        error = e.detail
                        // This leaves the coroutine without retrying; withLock still releases the
                        // gate.
                        return@launch
                    }
                    try {
                        toggleOnce(p)
                    } catch (e2: MpdHttpException) {
                        error = e2.detail
                    } catch (e2: java.io.IOException) {
                        error = serverUnreachable(e2)
                    }
                } catch (e: java.io.IOException) {
                    error = serverUnreachable(e)
                }
            }
        }
    }

    private suspend fun toggleOnce(p: Photo) {
        val space = p.space
        val env = try {
            api.album(baseUrl(), space, "favoriten")
        } catch (e: MpdHttpException) {
            // Only 404 creates the album; every other error goes up to toggle.
            if (e.code != 404) throw e
            // "favoriten" existiert noch nicht — leer anlegen und erneut lesen.
            api.createEmptyAlbum(baseUrl(), space, "favoriten")
            api.album(baseUrl(), space, "favoriten")
        }
        val elements = env.raw["elements"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        val without = elements.filterNot {
            it["type"]?.jsonPrimitive?.contentOrNull == "photo"
                && it["file"]?.jsonPrimitive?.contentOrNull == p.file
                && (it["source_album"]?.jsonPrimitive?.contentOrNull ?: "favoriten") == p.album
        }
        // Nichts entfernt -> das Foto war noch kein Favorit und wird hinzugefügt.
        val isAdd = without.size == elements.size
        val newElements =
            if (isAdd) {
                // The next id is the highest numeric id plus one; ids that are not numbers are
                // ignored. For example, "0003" and "0007" give "0008", and an empty album gives
                // "0001". Above 9999 the id grows to five digits.
                val nextId = (elements.mapNotNull { it["id"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() }.maxOrNull() ?: 0) + 1
                elements + buildJsonObject {
                    put("id", JsonPrimitive("%04d".format(nextId)))
                    put("type", JsonPrimitive("photo"))
                    put("file", JsonPrimitive(p.file))
                    if (p.album != "favoriten") put("source_album", JsonPrimitive(p.album))
                }
            } else {
                without
            }
        // meta samt unbekannten Schluesseln uebernehmen; der Titel
        // "favoriten" wird zu "Favoriten".
        val meta = env.raw["meta"]?.jsonObject ?: buildJsonObject { }
        val fixedMeta =
            if (meta["title"]?.jsonPrimitive?.contentOrNull == "favoriten") {
                JsonObject(meta + ("title" to JsonPrimitive("Favoriten")))
            } else {
                meta
            }
        // The modified value comes from the album read just above. If this call fails with 409,
        // toggle re-reads once and retries.
        api.updateAlbum(baseUrl(), space, "favoriten", updateBody(fixedMeta, newElements), modifiedOf(env.raw))
        val k = key(p.album, p.file)
        // The local set changes only after updateAlbum returned without an error.
        val set = sets[space] ?: emptySet()
        sets[space] = if (isAdd) set + k else set - k
    }
}
