package de.mivano.mpd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.state.SearchState
import de.mivano.mpd.state.UsersState
import de.mivano.mpd.ui.theme.MpdThemeId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    val plattform = Plattform.get()
    private val settings = SettingsStore.get()
    private val api = MpdApi()

    val users = UsersState()

    /** In-App-Warnung als (Titel, Text); null = keine Warnung. */
    var alertBanner by mutableStateOf<Pair<String, String>?>(null)

    /**
     * Holt neue Mitteilungen in einer Schleife ab. Bei einer neuen Alarm-Mitteilung
     * wird [alertBanner] gesetzt und der Benachrichtigungsdienst angestoßen.
     * Nach einem Fehler folgt ein neuer Versuch nach 15 s.
     */
    suspend fun foregroundNotifyLoop() {
        // Without a base URL the loop never starts.
        val baseUrl = settings.baseUrl ?: return
        val deviceId = settings.getNotifyDeviceId()
        var cursor = settings.getNotifyLastShownId()
        var first = (cursor == 0L)                     // Altbestand beim ersten Start nicht melden
        while (true) {
            try {
                val pull = api.notifyPull(baseUrl, deviceId, cursor, 25)
                val neu = pull.notifications.filter { it.id > cursor }
                if (neu.isNotEmpty()) {
                    // Only ids above the cursor count, so a notification returned again in a later
                    // pull is never reported twice.
                    cursor = neu.maxOf { it.id }
                    if (!first) {
                        // Only the last alert of a batch becomes the banner; earlier alerts in the
                        // same batch are not shown.
                        neu.lastOrNull { it.type == "alert" }?.let { n ->
                            alertBanner = (n.title.ifBlank { "My Photo Diary" }) to n.body
                        }
                        plattform.kickNotify()
                    }
                }
                // Cleared after the first successful pull, even an empty one, so only the batch
                // present at startup goes unreported.
                first = false
            } catch (e: Exception) {
                // Rethrow cancellation so the loop ends when its coroutine is cancelled; any other
                // error is swallowed and retried.
                if (e is CancellationException) throw e
                delay(15_000)                          // Fehler: nach 15 s erneut versuchen
            }
        }
    }

    /** Basis-URL aus den Einstellungen; leer, wenn keine gesetzt ist. */
    val baseUrl: String
        get() = settings.baseUrl ?: ""

    /** Stufe der Spur-Aufzeichnung; wird zusätzlich in den Einstellungen gespeichert. */
    var trailsRecordingLevel by mutableStateOf("normal")
        private set

    fun waehleAufzeichnung(level: String) {
        trailsRecordingLevel = level
        settings.setTrailsRecordingLevel(level)
    }

    // ---- Farbdesign ----
    var themeId by mutableStateOf(MpdThemeId.DARK)
        private set

    fun setTheme(id: MpdThemeId) {
        themeId = id
        settings.setThemeName(id.name)
    }

    // Anzeigefilter + Cover-Picker-Sheet.
    var spaceFilter by mutableStateOf<String?>(null)
    var coverPickerOpen by mutableStateOf(false)

    // Eigene Vollbild-Module.
    var toursOpen by mutableStateOf(false)
    var trailsOpen by mutableStateOf(false)
    var trailsDate by mutableStateOf<String?>(null)

    /** Öffnet die Spur-Ansicht am angegebenen Datum. */
    fun openTrailsAt(date: String?) {
        trailsDate = date
        // The date is stored even if the module does not open.
        tryOpenModule("trails") { trailsOpen = true }
    }

    val search = SearchState()

    // Element-Id aus der Suche, zu der das geöffnete Album scrollen soll.
    var pendingScrollElementId by mutableStateOf<String?>(null)

    fun openAlbumFromSearch(space: String, album: String, elementId: String?) {
        pendingScrollElementId = elementId
        search.open = false
        openAlbum(AlbumSummary(album, space))
    }

    // Zuletzt gemeldeter Upload-Fehler.
    var uploadError by mutableStateOf<String?>(null)

    /** Foto-Warteschlange jetzt anstoßen und danach auf einen gemeldeten
     *  Upload-Fehler prüfen. */
    private var uploadPollJob: Job? = null
    fun kickUpload() {
        plattform.kickUpload()
        // Each kick cancels the previous poll, so only one poll runs and the two-minute window
        // restarts.
        uploadPollJob?.cancel()
        uploadPollJob = viewModelScope.launch {
            // Bis zu ~2 min (40 × 3 s) nach einem Fehler fragen.
            repeat(40) {
                delay(3_000)
                plattform.holeUploadFehler()?.let { err ->
                    uploadError = err
                    // Polling stops at the first reported error.
                    return@launch
                }
            }
        }
    }

    // Zeitstrahl-Kuration: Filter, Mehrfachauswahl und Status.
    var timelineUncuratedOnly by mutableStateOf(false)
    val timelineSelection = mutableStateListOf<TimelineItem>()
    var curateBusy by mutableStateOf(false)
    var curateStatus by mutableStateOf<String?>(null)

    /**
     * Items count as equal by space, album and file alone; other fields are ignored.
     */
    private fun sameItem(a: TimelineItem, b: TimelineItem): Boolean =
        a.space == b.space && a.album == b.album && a.file == b.file
}
