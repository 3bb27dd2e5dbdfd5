package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.CertInfo
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_explain_403
import de.mivano.mpd.shared.res.vm_explain_404
import de.mivano.mpd.shared.res.vm_explain_409
import de.mivano.mpd.shared.res.vm_explain_other
import de.mivano.mpd.shared.res.vm_reason_no_permission
import de.mivano.mpd.shared.res.vm_reason_in_album
import de.mivano.mpd.shared.res.vm_reason_albums_not_loaded
import de.mivano.mpd.shared.res.vm_reason_in_album_folder
import de.mivano.mpd.shared.res.vm_kept_one
import de.mivano.mpd.shared.res.vm_kept_all_n
import de.mivano.mpd.state.FavoritesState
import de.mivano.mpd.state.MemoriesState
import de.mivano.mpd.state.StatsState
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val settings = SettingsStore()
    val api = MpdApi.instance(settings)

    val timelineSelection = SnapshotStateList<TimelineItem>()
    val favorites = FavoritesState()
    val memories = MemoriesState()
    // Server-Statistik.
    val stats = StatsState()

    var timelineTheme by mutableStateOf("dunkel")
        private set

    fun cycleTimelineTheme() {
        // Reihenfolge: dunkel → hell → auto → dunkel …
        val order = listOf("dunkel", "hell", "auto")
        val idx = order.indexOf(timelineTheme)
        // An unknown stored value gives indexOf -1, so (-1 + 1) % 3 = 0 and the cycle restarts at
        // "dunkel".
        timelineTheme = order[(idx + 1) % order.size]
        settings.setTimelineTheme(timelineTheme)
    }

    // Eine Erinnerung antippen → das Album im geteilten Bereich öffnen, Viewer auf diesem Bild.
    fun openMemory(album: String, filename: String) {
        openAlbum(AlbumSummary(album, "shared"), filename)
    }

    var state by mutableStateOf<AppState>(AppState.LoggedOut)
        internal set
    // Login-Felder.
    var serverUrl by mutableStateOf("")

    var username by mutableStateOf("")

    var password by mutableStateOf("")

    // Busy als mutableStateOf, API-Ausnahmen als lokalisierte Strings.
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    var pendingCert by mutableStateOf<CertInfo?>(null)
        private set

    // Bei 403 die Rechte neu laden; Fehler dabei werden ignoriert.
    private fun rechteNachladenNach(e: MpdHttpException) {
        if (e.code != 403) return
        viewModelScope.launch {
            runCatching {
                val frisch = api.whoami(baseUrl)
                // Only replace a still-logged-in state, so a logout during the request is not
                // overwritten.
                if (state is AppState.LoggedIn) state = AppState.LoggedIn(frisch)
            }
        }
    }

    private fun stateFor(who: WhoAmI): AppState {
        // Users who must change their password get no count load until they reach LoggedIn.
        if (who.mustChangePassword) return AppState.MustChangePassword(who)
        val eingeloggt = AppState.LoggedIn(who)
        loadDurchlaufCount(who)
        return eingeloggt
    }

    fun loadDurchlaufCount(who: WhoAmI? = (state as? AppState.LoggedIn)?.who) {
        val rights = who?.rights ?: return
        val bereicheMitTeilen = listOf("shared", "personal").filter { "contribute" in (rights[it] ?: emptyList()) }
        // Without contribute rights in any area the count is set to 0 and no request is made.
        if (bereicheMitTeilen.isEmpty()) { setDurchlaufCount(0); return }
        viewModelScope.launch { loadDurchlaufCountFor(bereicheMitTeilen, this@AppViewModel) }
    }

    // Lokalisierte Erklärung eines HTTP-Fehlers.
    fun explain(e: MpdHttpException): String = when {
        // A server-supplied detail always wins over the generic text for the status code.
        e.detail.isNotBlank() -> e.detail
        e.code == 403 -> t(Res.string.vm_explain_403)
        e.code == 404 -> t(Res.string.vm_explain_404)
        e.code == 409 -> t(Res.string.vm_explain_409)
        else -> t(Res.string.vm_explain_other, e.code)
    }


    // Grund, warum ein Element nicht gelöscht werden darf, oder null.
    fun protectionReason(item: TimelineItem): String? {
        // Read once into a local so the null check below still holds for the any() call.
        val albums = albums
        return when {
            // Local items are never protected here; they go to the trash path instead.
            item.localUri != null -> null
            !canContribute(item.space) -> t(Res.string.vm_reason_no_permission)
            item.referenced -> t(Res.string.vm_reason_in_album)
            // Album membership cannot be ruled out before albums are loaded, so the item stays
            // protected.
            albums == null -> t(Res.string.vm_reason_albums_not_loaded)
            albums.any { it.space == item.space && it.name == item.album } ->
                t(Res.string.vm_reason_in_album_folder)
            else -> null
        }
    }

    fun deleteSelection() {
        if (curateBusy) return
        // Copy the selection so later clearing does not change the items being processed.
        val items = timelineSelection.toList()
        val fuerPapierkorb = items.mapNotNull { it.localUri }
        val erlaubt = items.filter { isDeletable(it) }
        // Local items are left out of the skipped count because they are sent to the trash either
        // way.
        val uebersprungen = items.count { it.localUri == null && !isDeletable(it) }
        // Entkoppelt: Papierkorb unabhängig.
        if (fuerPapierkorb.isNotEmpty()) setPendingTrash(fuerPapierkorb)

        if (erlaubt.isEmpty()) {
            setCurateStatus(
                when (uebersprungen) {
                    1 -> t(Res.string.vm_kept_one)
                    // Nothing was skipped, so the status is cleared.
                    0 -> null
                    else -> t(Res.string.vm_kept_all_n, uebersprungen)
                }
            )
            clearSelection()
            return
        }

        // Set before launching so a second call returns at the guard above.
        curateBusy = true
        viewModelScope.launch { deleteSelectionBatch(erlaubt, this@AppViewModel, uebersprungen) }
    }
}
