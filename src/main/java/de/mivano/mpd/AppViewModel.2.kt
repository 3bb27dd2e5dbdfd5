package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_err_save_failed
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * Holds the state for the album tile dialogs and the app settings. Every server call needs a
 * stored base URL.
 */
class AppViewModel(
    private val settings: SettingsStore,
    val api: MpdApi,
) : ViewModel() {

    // ── Zeige-Parameter ──

    var tileCoverAlbum: AlbumSummary? by mutableStateOf(null)

    var tileRenameAlbum: AlbumSummary? by mutableStateOf(null)

    var tileCropAlbum: AlbumSummary? by mutableStateOf(null)

    var tileDeleteAlbum: AlbumSummary? by mutableStateOf(null)

    var tileShareAlbum: AlbumSummary? by mutableStateOf(null)

    // Foto-Teilen-Transfer
    var photoShare: Triple<String, String, String>? by mutableStateOf(null)

    // ── App-Einstellungen ──────────────────────

    fun loadAppSettings() {
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            // Failures are dropped, so the settings already shown stay unchanged.
            runCatching { api.appSettings(base) }
                .onSuccess { setAppSettings(it) }
        }
    }

    fun updateAppSettings(
        updates: JsonObject,
        onDone: (error: String?) -> Unit = { },
    ) {
        // Without a base URL nothing is sent and onDone is never called.
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            try {
                val r = api.updateAppSettings(base, updates)
                setAppSettings(r)
                onDone(null)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a save
                // error.
                if (e is CancellationException) throw e
                onDone(e.message ?: t(Res.string.vm_err_save_failed))
            }
        }
    }

    var contribOpen: Boolean by mutableStateOf(false)

    // ── Album-Stammdaten ────────────────

    private fun patchAlbumMeta(
        album: AlbumSummary,
        fields: Map<String, JsonElement>,
        onDone: (error: String?) -> Unit,
    ) {
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            try {
                try {
                    patchOnce(base, album, fields)
                } catch (e: MpdHttpException) {
                    // 409 → genau einmal neu versuchen
                    if (e.code != 409) throw e
                    // A second failure, including another 409, is not retried and goes to the
                    // outer handlers.
                    patchOnce(base, album, fields)
                }
                // Albumliste neu laden
                setAlbums(null)
                loadAlbums()
                onDone(null)
            } catch (e: MpdHttpException) {
                // Must stay before the generic catch so the server's detail text reaches the
                // caller.
                onDone(e.detail)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                onDone(e.message ?: t(Res.string.vm_err_save_failed))
            }
        }
    }
}
