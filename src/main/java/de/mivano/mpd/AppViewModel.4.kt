package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.UserSettingsData
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.err_generic
import de.mivano.mpd.shared.res.vm_album_created_x
import de.mivano.mpd.shared.res.vm_err_create_failed
import kotlinx.coroutines.launch

class AppViewModel(
    private val settings: SettingsStore,
    val api: MpdApi,
) : ViewModel() {

    /** Einstellungen des angemeldeten Nutzers; null, solange sie nicht geladen sind. */
    var userSettings by mutableStateOf<UserSettingsData?>(null)

    fun createAlbumFromFolder(space: String, folderName: String, thumbnail: String, onDone: (String?) -> Unit) {
        val base = settings.getBaseUrl()
        // Without a base URL the failure is reported at once and no request is started.
        if (base == null) { onDone(t(Res.string.vm_err_create_failed)); return }
        viewModelScope.launch {
            try {
                api.createAlbum(base, space, folderName, thumbnail)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine actually stops instead of reporting it
                // as a failed create.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Ein Fehler ohne Serverantwort (etwa ein Timeout) kann halber
                // Erfolg sein – also prüfen wir, ob das Album trotzdem angelegt
                // wurde, statt reflexartig einen Fehlschlag zu zeigen.
                // AUSNAHME: ein explizites Scheitern laut Server heißt: es wurde
                // NICHTS angelegt. Dann Meldung SOFORT zeigen und Ende.
                val entstanden = if (e !is de.mivano.mpd.api.MpdHttpException) {
                    // An album counts as created only if both space and name match. If the list
                    // itself cannot be loaded, the failure is reported.
                    runCatching { api.albums(base).any { it.space == space && it.name == folderName } }
                        .getOrDefault(false)
                } else false
                if (!entstanden) {
                    onDone(e.message ?: t(Res.string.vm_err_create_failed))
                    return@launch
                }
            }
            // This is reached on success, or after an error when the check found the album anyway.
            // onDone is called once in either case.
            onDone(null)
            albums = null
            loadAlbums()
            meldung(t(Res.string.vm_album_created_x, folderName))
        }
    }

    /** Leeres Album anlegen. */
    fun createEmptyAlbumUi(space: String, name: String, onDone: (String?) -> Unit) {
        val base = settings.getBaseUrl() ?: return
        viewModelScope.launch {
            try {
                api.createEmptyAlbum(base, space, name)
                albums = null
                loadAlbums()
                createAlbumOpen = false
                // Das neue Album direkt öffnen.
                openAlbum(de.mivano.mpd.api.AlbumSummary(name, space))
                onDone(null)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                onDone(e.message ?: t(Res.string.vm_err_create_failed))
            }
        }
    }

    /** Nutzer-Einstellungen laden (best effort, Fehler werden ignoriert).
     *  Mehrfach-Aufruf unschädlich. */
    fun loadUserSettings() {
        val base = settings.getBaseUrl() ?: return
        viewModelScope.launch {
            // A failed load leaves userSettings at its previous value, which is null until the
            // first success.
            runCatching { api.userSettings(base) }
                .onSuccess { userSettings = it }
        }
    }

    /** Timeline-Scope speichern. Bei Erfolg die Einstellungen übernehmen UND
     *  den gemerkten Timeline-Zustand verwerfen. */
    fun setMemoriesScope(scope: String, onDone: (String?) -> Unit) {
        val base = settings.getBaseUrl() ?: return
        viewModelScope.launch {
            try {
                userSettings = api.updateUserSettings(base, kotlinx.serialization.json.buildJsonObject {
                    put("memories_scope", kotlinx.serialization.json.JsonPrimitive(scope))
                })
                // The remembered timeline is dropped only after the server accepted the new scope.
                // On failure, both the settings and the timeline stay as they were.
                memories.setData(null)
                onDone(null)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                onDone(e.message ?: t(Res.string.err_generic))
            }
        }
    }

}
