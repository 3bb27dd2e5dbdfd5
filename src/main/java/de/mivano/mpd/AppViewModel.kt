package de.mivano.mpd

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.AppSettingsData
import de.mivano.mpd.api.CertInfo
import de.mivano.mpd.api.FolderCandidate
import de.mivano.mpd.api.MapPin
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.ThumbCrop
import de.mivano.mpd.api.Thumbnails
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.api.UserSettingsData
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.data.LocalFolder
import de.mivano.mpd.data.Regeln
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.err_generic
import de.mivano.mpd.shared.res.vm_album_created_x
import de.mivano.mpd.shared.res.vm_backing_up_n
import de.mivano.mpd.shared.res.vm_belongs_to_album_delete_there
import de.mivano.mpd.shared.res.vm_cover_deleted_x
import de.mivano.mpd.shared.res.vm_deleted
import de.mivano.mpd.shared.res.vm_device_only_backup_first
import de.mivano.mpd.shared.res.vm_err_create_failed
import de.mivano.mpd.shared.res.vm_err_delete_failed
import de.mivano.mpd.shared.res.vm_err_delete_failed_x
import de.mivano.mpd.shared.res.vm_err_http_x
import de.mivano.mpd.shared.res.vm_err_invalid_server
import de.mivano.mpd.shared.res.vm_err_restore_failed
import de.mivano.mpd.shared.res.vm_err_save_failed
import de.mivano.mpd.shared.res.vm_err_scan_failed
import de.mivano.mpd.shared.res.vm_err_tls_x
import de.mivano.mpd.shared.res.vm_explain_403
import de.mivano.mpd.shared.res.vm_explain_404
import de.mivano.mpd.shared.res.vm_explain_409
import de.mivano.mpd.shared.res.vm_explain_other
import de.mivano.mpd.shared.res.vm_kept_all_n
import de.mivano.mpd.shared.res.vm_kept_one
import de.mivano.mpd.shared.res.vm_reason_albums_not_loaded
import de.mivano.mpd.shared.res.vm_reason_in_album
import de.mivano.mpd.shared.res.vm_reason_in_album_folder
import de.mivano.mpd.shared.res.vm_reason_no_permission
import de.mivano.mpd.shared.res.vm_saved
import de.mivano.mpd.shared.res.vm_shared_curator_only
import de.mivano.mpd.shared.res.vm_skipped_unsaved_n
import de.mivano.mpd.shared.res.vm_trashed_n
import de.mivano.mpd.state.FavoritesState
import de.mivano.mpd.state.LinkTokens
import de.mivano.mpd.state.MemoriesState
import de.mivano.mpd.state.PasswordChangeState
import de.mivano.mpd.state.SearchState
import de.mivano.mpd.state.StatsState
import de.mivano.mpd.state.Texte
import de.mivano.mpd.state.UsersState
import de.mivano.mpd.state.modifiedOf
import de.mivano.mpd.state.moduleLockedText
import de.mivano.mpd.state.serverUnreachable
import de.mivano.mpd.state.updateBody
import de.mivano.mpd.ui.moduleFree
import de.mivano.mpd.ui.theme.MpdThemeId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import java.io.IOException
import java.net.URLEncoder
import javax.net.ssl.SSLException

/**
 * Holds the whole UI state as Compose snapshot state, so writes to these fields recompose the
 * screens that read them.
 */
open class AppViewModel(val plattform: Plattform) : ViewModel() {
    internal val settings = plattform.settings
    val api = MpdApi(settings)

    /**
     * Runs before any field below is initialized, because Kotlin runs initializers and init blocks
     * in declaration order.
     */
    init {
        // Hintergrund-Mechanismus schon beim Start passend zur Sicherungs-Einstellung anwerfen.
        plattform.starteHintergrund(settings.backupEnabled)
    }

    /** Übersetzt einen Text über [Texte]. */
    fun t(res: StringResource, vararg args: Any?): String = Texte.t(res, *args)

    /** Plural-Variante von [t]; wählt die Form nach [n]. */
    fun plural(res: PluralStringResource, n: Int, vararg args: Any): String =
        Texte.plural(res, n, *args)

    var settingsOpen by mutableStateOf(false)
    var connectOpen by mutableStateOf(false)
    var themePickerOpen by mutableStateOf(false)

    /** Nutzerweite App-Einstellungen; null, solange sie nicht geladen sind. */
    var appSettings by mutableStateOf<AppSettingsData?>(null)
    var tileCoverAlbum: AlbumSummary? by mutableStateOf(null)

    var tileRenameAlbum: AlbumSummary? by mutableStateOf(null)

    var tileCropAlbum: AlbumSummary? by mutableStateOf(null)

    var tileDeleteAlbum: AlbumSummary? by mutableStateOf(null)

    var tileShareAlbum: AlbumSummary? by mutableStateOf(null)
    // Foto-Teilen-Transfer
    var photoShare: Triple<String, String, String>? by mutableStateOf(null)
    var contribOpen: Boolean by mutableStateOf(false)
    // ---- "Create Album" — Ordner-Ideen (GET /albums/without_json) ----
    var createAlbumOpen by mutableStateOf(false)

    /** `null` = nicht geladen / Laden läuft, [] = leer, sonst Ordner-Kandidaten. */
    var folderCandidates by mutableStateOf<List<FolderCandidate>?>(null)

    var folderCandidatesError by mutableStateOf<String?>(null)
    /** Einstellungen des angemeldeten Nutzers; null, solange sie nicht geladen sind. */
    var userSettings by mutableStateOf<UserSettingsData?>(null)
    /**
     * The state helpers share viewModelScope, so their coroutines are cancelled when this
     * ViewModel is cleared.
     */
    val users = UsersState(api, settings, viewModelScope)
    /** In-App-Warnung als (Titel, Text); null = keine Warnung. */
    var alertBanner by mutableStateOf<Pair<String, String>?>(null)
    /** Stufe der Spur-Aufzeichnung; wird zusätzlich in den Einstellungen gespeichert. */
    var trailsRecordingLevel by mutableStateOf(settings.trailsRecordingLevel)
        private set
    /** Aktiver App-Farbton. */
    var themeId by mutableStateOf(MpdThemeId.fromName(settings.themeName))
        private set
    var spaceFilter by mutableStateOf<String?>(null)
    var coverPickerOpen by mutableStateOf(false)
        private set
    var toursOpen by mutableStateOf(false)
    var trailsOpen by mutableStateOf(false)
    var trailsDate by mutableStateOf<String?>(null)
        private set
    /**
     * baseUrl is passed as a lambda, so each call reads the current value rather than the one at
     * construction.
     */
    val search = SearchState(api, { baseUrl }, viewModelScope)
    var pendingScrollElementId by mutableStateOf<String?>(null)
    private var uploadError by mutableStateOf<String?>(null)
    /**
     * Keeps the running job so it can be cancelled or replaced; null while none has been started.
     */
    private var uploadPollJob: Job? = null
    var timelineUncuratedOnly by mutableStateOf(false)
        private set
    val timelineSelection = mutableStateListOf<TimelineItem>()
    var curateBusy by mutableStateOf(false)
    var curateStatus by mutableStateOf<String?>(null)
    /** Papierkorb-Status des Servers je Bereich, Antwort nachgereicht. */
    val recycleBySpace = mutableStateMapOf<String, Boolean>()
    val favorites = FavoritesState(api, { baseUrl }, viewModelScope)
    internal val memories = MemoriesState(api, { baseUrl }, settings, viewModelScope)
    var timelineTheme by mutableStateOf(settings.timelineTheme)
        private set
    val stats = StatsState(api, { baseUrl }, viewModelScope)
    // ── Nutzer-/Sitzungszustand ─────────────────────────────────────────────────────────────────
    var state by mutableStateOf<AppState>(AppState.Checking); internal set
    /**
     * Empty string when no base URL has been stored yet.
     */
    var serverUrl by mutableStateOf(settings.baseUrl ?: "")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var pendingCert by mutableStateOf<CertInfo?>(null); private set
    /**
     * This block runs after the fields above and before those declared below it. Moving a field
     * across it changes what is already set when the callbacks are registered and
     * checkStoredSession() runs.
     */
    init {
        api.onMustChangePassword = {
            // Launched in viewModelScope so the follow-up work stops when the ViewModel is
            // cleared.
            viewModelScope.launch { MustChangePasswordCheck(this@AppViewModel)() }
        }
        // Fehlende Module einmalig vormerken.
        api.onModuleMissing = { key -> MissingModuleAdder(this, key)() }
        checkStoredSession()
    }
    // ── Alben ───────────────────────────────────────────────────────────────────────────────────
    /**
     * Album list state: the loaded albums, the list's scroll position, the load error,
     * the opened album and whether it is loading.
     */
    var albums: List<AlbumSummary>? by mutableStateOf<List<AlbumSummary>?>(null)
        internal set

    var albumsScrollIndex: Int by mutableStateOf(0)
    var albumsScrollOffset: Int by mutableStateOf(0)
    var albumsError: String? by mutableStateOf<String?>(null)
        private set

    var openAlbum: OpenAlbum? by mutableStateOf<OpenAlbum?>(null)
        internal set
    var albumLoading: Boolean by mutableStateOf(false)
        private set
    var isEditMode by mutableStateOf(false); private set
    var editingElementId by mutableStateOf<String?>(null); private set
    var saveState by mutableStateOf(SaveState.Idle); internal set
    var saveError by mutableStateOf<String?>(null); private set
    private var autoSaveJob: Job? = null
    private var saveIdleJob: Job? = null
    /**
     * Plain deques that Compose does not observe. canUndo and canRedo are the values the UI reads,
     * so they have to follow every change here.
     */
    private val undoStapel = ArrayDeque<OpenAlbum>()
    private val redoStapel = ArrayDeque<OpenAlbum>()
    var canUndo by mutableStateOf(false); private set
    var canRedo by mutableStateOf(false); private set
    private var lastRemoved: RemovedElement? = null
    var editingLinkId by mutableStateOf<String?>(null); private set
    /** UI-Zustand: welches Element wartet auf Bestätigung zum Löschen */
    var pendingDelete   by mutableStateOf<PdxElement?>(null); private set
    var deleteNotice by mutableStateOf<String?>(null); private set
    var pendingUndoDelete: DeletedAlbum? by mutableStateOf(null)
    var conflictOpen by mutableStateOf(false); private set
    var emptySaveConfirmOpen by mutableStateOf(false); private set
    /**
     * Plain flag, not state: it only steers the next save and never triggers recomposition.
     */
    private var emptySaveApproved = false
    private var pendingSpace: String? = null
    var homeTab by mutableStateOf(settings.homeTab); private set
    // Module gating for the UI: without user info from a login every module is open.
    var lockedModuleInfo by mutableStateOf<String?>(null)
    val missingModules = mutableStateListOf<String>()
    val timelineItems = mutableStateListOf<TimelineItem>()
    var timelineLoading by mutableStateOf(false); private set
    var timelineError by mutableStateOf<String?>(null); private set
    private var timelineCursor: String? = null
    private var timelineEnd = false
    private var timelineJob: Job? = null
    val localItems = mutableStateListOf<TimelineItem>()
    val timelineFeed = mutableStateListOf<TimelineItem>()
    var timelineFeedVersion by mutableStateOf(0); private set
    var durchlaufCount by mutableStateOf(0)
        internal set
    private var localMediaAsked = false
    var timelineHiddenBuckets by mutableStateOf(settings.timelineHiddenBuckets); private set
    var timelineFoldersOpen by mutableStateOf(false)
    // Folders found on the device, null until loaded
    var deviceFolderList by mutableStateOf<List<LocalFolder>?>(null)
    // Keys waiting to be moved to the trash
    var pendingTrash by mutableStateOf<List<String>>(emptyList())
    var pendingLocalEdit by mutableStateOf<TimelineItem?>(null); private set
    var localEditBusy by mutableStateOf(false); private set
    private val shareMax = 20
    var backupBuckets by mutableStateOf(settings.backupBuckets); private set
    var backupDialogOpen by mutableStateOf(false)
    /**
     * Stays 0 until a load stores a timestamp.
     */
    private var timelineLoadedAt = 0L
    private var localMediaJob: Job? = null
    /**
     * Plain field, so replacing the set does not recompose anything that reads it.
     */
    var backupLedger: Set<String> = emptySet()
    private val gesichertAufGeraetState = mutableStateOf<List<TimelineItem>>(emptyList())

    /** Bereits gesicherte Geräte-Fotos (für Speicher freigeben). */
    var gesichertAufGeraet: List<TimelineItem>
        get() = gesichertAufGeraetState.value
        private set(value) { gesichertAufGeraetState.value = value }
    /** Sammlung + Start-Index des in der Timeline geöffneten Lightboxes. */
    var timelineLightbox by mutableStateOf<Pair<List<Photo>, Int>?>(null)
        internal set
    val editVersions = mutableStateMapOf<String, Long>()
    var lightboxIndex by mutableStateOf<Int?>(null)
    var videoUrl by mutableStateOf<String?>(null)
    var openPdf by mutableStateOf<OpenPdf?>(null); private set
    var companionEnabled by mutableStateOf<Boolean?>(null); private set
    internal val linkTokens = LinkTokens(settings)
    val passwordChange = PasswordChangeState(api, settings, viewModelScope)
    /**
     * SnackbarHostState tracks the shown snackbar itself, so it needs no mutableStateOf wrapper.
     */
    val snackbar = SnackbarHostState()

    // ── App-Einstellungen ──────────────────────

    fun loadAppSettings() {
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            // Failures are dropped, so the settings already shown stay unchanged.
            runCatching { api.appSettings(base) }
                .onSuccess { appSettings = it }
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
                appSettings = r
                onDone(null)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a save
                // error.
                if (e is CancellationException) throw e
                onDone(e.message ?: t(Res.string.vm_err_save_failed))
            }
        }
    }

    // ── Album-Stammdaten ────────────────

    private fun patchAlbumMeta(
        album: AlbumSummary,
        fields: Map<String, JsonElement?>,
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
                albums = null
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

    /**
     * Lädt das Album, wendet [patch] auf dessen `meta` an (null-Wert = Schlüssel
     * entfernen) und schreibt das Album mit unveränderten Elementen zurück.
     */
    private suspend fun patchOnce(base: String, summary: AlbumSummary, patch: Map<String, JsonElement?>) {
        val env = api.album(base, summary.space, summary.name)
        // With no meta, an empty object is used so the patch still applies.
        val meta = env.raw["meta"]?.jsonObject ?: buildJsonObject {}
        // Entries apply in map order. A null value removes the key, any other value adds or
        // overwrites it. Example: meta {title:"A", thumbnail_crop:{…}} with patch
        // thumbnail="x.jpg", thumbnail_crop=null gives {title:"A", thumbnail:"x.jpg"}.
        val newMeta = patch.entries.fold(meta) { acc, (k, v) ->
            if (v == null) JsonObject(acc - k) else JsonObject(acc + (k to v))
        }
        // Elements are written back unchanged. If there are none, an empty list is sent.
        val elements = env.raw["elements"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        // Passes the modification value read in the same album load, not a freshly fetched one.
        api.updateAlbum(base, summary.space, summary.name, updateBody(newMeta, elements), modifiedOf(env.raw))
    }

    fun setCoverFromTile(summary: AlbumSummary, filename: String, onDone: (String?) -> Unit) =
        patchAlbumMeta(summary, mapOf("thumbnail" to JsonPrimitive(filename), "thumbnail_crop" to null), onDone)

    /** Vorschau eines Cover-Kandidaten im Kachel-Dialog (sm-Thumbnail der Datei im Album). */
    fun coverThumbUrl(summary: AlbumSummary, filename: String): String =
        baseUrl + MpdApi.thumbnailPath(summary.space, summary.name, filename, "sm")

    /** Der gespeicherte Zuschnitt gilt nur für das aktuelle Cover; andere Kandidaten zeigen das ganze Bild. */
    fun candidateThumbCrop(summary: AlbumSummary, filename: String): ThumbCrop? =
        summary.thumbnailCrop.takeIf { filename == summary.thumbnail }

    fun renameAlbumFromTile(summary: AlbumSummary, title: String, onDone: (String?) -> Unit) =
        patchAlbumMeta(summary, mapOf("title" to JsonPrimitive(title.trim())), onDone)

    fun setCoverCrop(summary: AlbumSummary, crop: ThumbCrop?, onDone: (String?) -> Unit) {
        val obj = crop?.let { buildJsonObject { put("x", JsonPrimitive(it.x)); put("y", JsonPrimitive(it.y)); put("w", JsonPrimitive(it.w)); put("h", JsonPrimitive(it.h)) } }
        // A null crop becomes a null patch value, which removes thumbnail_crop.
        patchAlbumMeta(summary, mapOf("thumbnail_crop" to obj), onDone)
    }

    /**
     * Album über den Tile löschen. Liefert der Server einen Backup-Zeitstempel,
     * wird das Album als [pendingUndoDelete] gemerkt (Undo-Toast im UI).
     * Danach wird die Albenliste verworfen und neu geladen.
     * Fehler: Exception-Text via [onError] (Fehler-Toast im UI).
     */
    fun deleteAlbumFromTile(summary: AlbumSummary, onError: (String) -> Unit) {
        // Without a base URL nothing happens, and onError is not called.
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            try {
                val backupTs = api.deleteAlbum(base, summary.space, summary.name)
                // Ohne Backup-Zeitstempel kein Undo.
                pendingUndoDelete = backupTs?.let {
                    DeletedAlbum(
                        summary.space,
                        summary.name,
                        summary.title.ifBlank { summary.name },
                        it
                    )
                }
                // Albenliste verwerfen und neu vom Server laden.
                albums = null
                loadAlbums()
            } catch (e: Exception) {
                // Rethrow cancellation so that a cancelled coroutine, for example after the
                // ViewModel is cleared, is not reported as a delete failure.
                if (e is CancellationException) throw e
                onError(e.message ?: t(Res.string.vm_err_delete_failed))
            }
        }
    }

    /**
     * GET /albums/without_json → Ordner auf dem MPD-Server, die noch keinem
     * Album zugeordnet sind. Grundlage für die Ordner-Auswahl von "Create Album".
     */
    fun loadFolderCandidates() {
        val base = settings.baseUrl ?: return
        // Null means loading. If loading fails, it stays null and only the error is set.
        folderCandidates = null
        folderCandidatesError = null
        viewModelScope.launch {
            try {
                folderCandidates = api.albumsWithoutJson(base).folders
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                folderCandidatesError = e.message ?: t(Res.string.vm_err_scan_failed)
            }
        }
    }

    fun createAlbumFromFolder(space: String, folderName: String, thumbnail: String, onDone: (String?) -> Unit) {
        val base = settings.baseUrl
        // Without a base URL the failure is reported at once and no request is started.
        if (base == null) { onDone(t(Res.string.vm_err_create_failed)); return }
        viewModelScope.launch {
            try {
                api.createAlbum(base, space, folderName, thumbnail)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine actually stops instead of reporting it
                // as a failed create.
                if (e is CancellationException) throw e
                // Ein Fehler ohne Serverantwort (etwa ein Timeout) kann halber
                // Erfolg sein – also prüfen wir, ob das Album trotzdem angelegt
                // wurde, statt reflexartig einen Fehlschlag zu zeigen.
                // AUSNAHME: ein explizites Scheitern laut Server heißt: es wurde
                // NICHTS angelegt. Dann Meldung SOFORT zeigen und Ende.
                val entstanden = if (e !is MpdHttpException) {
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
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            try {
                api.createEmptyAlbum(base, space, name)
                albums = null
                loadAlbums()
                createAlbumOpen = false
                // Das neue Album direkt öffnen.
                openAlbum(AlbumSummary(name, space))
                onDone(null)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                onDone(e.message ?: t(Res.string.vm_err_create_failed))
            }
        }
    }

    /** Nutzer-Einstellungen laden (best effort, Fehler werden ignoriert).
     *  Mehrfach-Aufruf unschädlich. */
    fun loadUserSettings() {
        val base = settings.baseUrl ?: return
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
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            try {
                userSettings = api.updateUserSettings(base, buildJsonObject {
                    put("memories_scope", JsonPrimitive(scope))
                })
                // The remembered timeline is dropped only after the server accepted the new scope.
                // On failure, both the settings and the timeline stay as they were.
                memories.data = null
                onDone(null)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                onDone(e.message ?: t(Res.string.err_generic))
            }
        }
    }

    /**
     * Holt neue Mitteilungen in einer Schleife ab. Bei einer neuen Alarm-Mitteilung
     * wird [alertBanner] gesetzt und der Benachrichtigungsdienst angestoßen.
     * Nach einem Fehler folgt ein neuer Versuch nach 15 s.
     */
    suspend fun foregroundNotifyLoop() {
        // Without a base URL the loop never starts.
        val baseUrl = settings.baseUrl ?: return
        val deviceId = settings.notifyDeviceId
        var cursor = settings.notifyLastShownId
        var first = (cursor == 0L)                     // Altbestand beim ersten Start nicht melden
        while (true) {
            try {
                val pull = api.notifyPull(baseUrl, deviceId, cursor, 25)
                val neu = pull.notifications.filter { it.id > cursor }
                if (neu.isNotEmpty()) {
                    // Only ids above the cursor count, so a notification returned again in a later
                    // pull is never reported twice.
                    cursor = neu.maxOf { it.id }
                    settings.notifyLastShownId = cursor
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

    fun waehleAufzeichnung(level: String) {
        trailsRecordingLevel = level
        settings.trailsRecordingLevel = level
    }

    // ---- Farbdesign ----
    fun setTheme(id: MpdThemeId) {
        themeId = id
        settings.themeName = id.name
    }

    /** Öffnet die Spur-Ansicht am angegebenen Datum. */
    fun openTrailsAt(date: String?) {
        trailsDate = date
        // The date is stored even if the module does not open.
        tryOpenModule("trails") { trailsOpen = true }
    }

    fun openAlbumFromSearch(space: String, album: String, elementId: String?) {
        pendingScrollElementId = elementId
        search.open = false
        openAlbum(AlbumSummary(album, space))
    }

    /** Foto-Warteschlange jetzt anstoßen und danach auf einen gemeldeten
     *  Upload-Fehler prüfen. */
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

    /**
     * Items count as equal by space, album and file alone; other fields are ignored.
     */
    private fun sameItem(a: TimelineItem, b: TimelineItem): Boolean =
        a.space == b.space && a.album == b.album && a.file == b.file

    /** Ist dieses Element gerade in der Auswahl? */
    fun isSelected(item: TimelineItem): Boolean = timelineSelection.any { sameItem(it, item) }

    /** Auswahl umschalten. Lokale Stücke darf jeder wählen; ein Server-Bild nur dort,
     *  wo das Recht beitragen gilt. */
    fun toggleSelect(item: TimelineItem) {
        // Device-only items pass without a rights check; server items need contribute in their own
        // space.
        if (item.localUri == null && !canContribute(item.space)) {
            curateStatus = t(Res.string.vm_shared_curator_only); return
        }
        // Matching uses sameItem rather than identity, so an equal item from a reloaded timeline
        // toggles the existing entry.
        val i = timelineSelection.indexOfFirst { sameItem(it, item) }
        if (i >= 0) timelineSelection.removeAt(i) else timelineSelection.add(item)
    }

    fun clearSelection() { timelineSelection.clear() }

    /** Importiert die ausgewählten Server-Bilder nach [targetAlbum] in [targetSpace];
     *  nur lokal vorhandene Stücke werden übersprungen und gezählt. */
    fun importSelectionTo(targetSpace: String, targetAlbum: String) {
        if (curateBusy) return
        // A stable sort, so items within one album keep their selection order.
        val sel = timelineSelection.sortedBy { it.album }
        // Only the server items, those without a localUri, can be imported.
        val aufServer = sel.filter { it.localUri == null }
        // Counts the device-only items that will be skipped, for the status message.
        val nurAufGeraet = sel.size - aufServer.size
        // With nothing importable, the selection is dropped so the user is not left holding items
        // that cannot be imported.
        if (aufServer.isEmpty()) {
            curateStatus = t(Res.string.vm_device_only_backup_first)
            clearSelection(); return
        }
        if (nurAufGeraet > 0) {
            curateStatus = t(Res.string.vm_skipped_unsaved_n, nurAufGeraet)
        }
        curateBusy = true
        viewModelScope.launch {
            ImportSelectionTask(aufServer, this@AppViewModel, targetSpace, targetAlbum)()
        }
    }

    /** Fragt je Bereich den Papierkorb-Status einmal und merkt ihn sich. */
    fun loadRecycleStatusForSpaces(spaces: Set<String>) {
        for (sp in spaces) {
            // Blank spaces are never asked. The map is only written on a non-null success, so a
            // failed or null answer leaves the space to be asked again on the next call.
            if (sp.isBlank() || sp in recycleBySpace) continue
            viewModelScope.launch {
                runCatching { api.recycleStatus(baseUrl, sp) }.onSuccess { r ->
                    if (r != null) recycleBySpace[sp] = r
                }
            }
        }
    }

    /** Darf dieses Timeline-Element gelöscht werden? Nur lokal vorhandene Stücke
     *  nie; Server-Bilder nach [Regeln.darfLoeschen]. */
    fun isDeletable(item: TimelineItem): Boolean {
        // Items present only on the device are never deletable from the timeline.
        if (item.localUri != null) return false
        return Regeln.darfLoeschen(
            nurAufGeraet = false,
            referenziert = item.referenced,
            ausAlbum = false,
            space = item.space,
            album = item.album,
            darfBeitragen = canContribute(item.space),
            albumOrdner = albumOrdner,
        )
    }

    // --- Zentraler Rechtebescheid ------------------------------------------
    // Die Rechte je Bereich kommen aus who.rights: { "shared": ["curate","see",...], ... }.
    // Ist keine Rechtetabelle da, gilt die Rückfallregel ([Regeln]); siehe hasRight.
    private val role: String
        get() = (state as? AppState.LoggedIn)?.who?.role ?: "viewer"
    private val isDemo: Boolean
        get() = (state as? AppState.LoggedIn)?.who?.isDemo ?: false
    private val rights: Map<String, List<String>>
        get() = (state as? AppState.LoggedIn)?.who?.rights ?: emptyMap()

    /**
     * TRUE, wenn der Server dies in [space] erlaubt. Quelle ist who.rights; ist
     * die Tabelle leer, fällt die App auf [Regeln] zurück.
     */
    fun hasRight(space: String, recht: String): Boolean {
        val t = rights
        // An empty table means no rights block was delivered, so the app falls back to the
        // built-in rules instead of denying everything.
        if (t.isEmpty()) return fallbackRight(space, recht)
        // Once a table exists, a space missing from it grants nothing; the fallback is not
        // consulted.
        return recht in (t[space] ?: emptyList())
    }

    /** Rückfall, wenn kein rights-Block geliefert wurde. */
    private fun fallbackRight(raum: String, recht: String): Boolean = when (recht) {
        "contribute"  -> Regeln.darfBeitragen(role, isDemo, raum)
        "curate", "edit", "share", "contrib_link" -> Regeln.darfKuratieren(role, isDemo, raum)
        "see"         -> !isDemo || raum == "personal"
        else          -> false
    }

    /** Darf der angemeldete Nutzer diesen Bereich kuratieren? */
    fun canCurate(space: String): Boolean = hasRight(space, "curate")

    /** Darf der angemeldete Nutzer in diesen Bereich beitragen? */
    fun canContribute(space: String): Boolean = hasRight(space, "contribute")

    /** Darf der angemeldete Nutzer diesen Bereich teilen? */
    fun canShare(space: String): Boolean = hasRight(space, "share")

    /** Darf der angemeldete Nutzer auf die Beitragsseite verweisen? */
    fun canContribLink(space: String): Boolean = hasRight(space, "contrib_link")

    /** Die Kaskaden-Prüfung braucht die Ordnerliste; null = (noch) unbekannt. */
    private val albumOrdner: Set<Pair<String, String>>?
        get() = albums?.map { it.space to it.name }?.toSet()

    /** Darf der Nutzer in "shared" oder "personal" kuratieren? */
    val mayCurateAnywhere: Boolean get() = canCurate("shared") || canCurate("personal")

    /** Darf genau dieses Einzelfoto gelöscht werden? (Kaskaden-Prüfung;
     *  [fromAlbum] = aus einem Album heraus) */
    fun isDeletable(p: Photo, fromAlbum: Boolean = false): Boolean = Regeln.darfLoeschen(
        nurAufGeraet = p.isLocal,
        referenziert = p.referenced,
        ausAlbum = fromAlbum,
        space = p.space,
        album = p.album,
        darfBeitragen = canContribute(p.space),
        albumOrdner = albumOrdner,
    )

    /** Ein einzelnes Foto löschen. Lokales wandert sofort in den Gerätepapierkorb,
     *  ohne Server; sonst löscht der Server (bei [fromAlbum] aus dem Album heraus). */
    fun deleteSinglePhoto(p: Photo, fromAlbum: Boolean = false, onDone: () -> Unit) {
        if (!isDeletable(p, fromAlbum)) {
            curateStatus = t(Res.string.vm_belongs_to_album_delete_there); return
        }
        if (p.isLocal) {
            // Local photos go to the device trash without a server call, and onDone runs at once.
            pendingTrash = listOf(p.originalUrl)
            onDone()
            return
        }
        viewModelScope.launch {
            try {
                api.deleteFile(baseUrl, p.space, p.album, p.file, fromAlbum)
                curateStatus = t(Res.string.vm_deleted)
                // onDone runs only after the server confirms; the timeline is then reloaded and an
                // open album is reopened to show the removal.
                onDone(); loadTimeline(true)
                openAlbum?.summary?.let { openAlbum(it) }
            } catch (e: MpdHttpException) {
                curateStatus = explain(e); rechteNachladenNach(e)
            } catch (e: IOException) { curateStatus = serverUnreachable() }
        }
    }

    fun cycleTimelineTheme() {
        // Reihenfolge: dunkel → hell → auto → dunkel …
        val order = listOf("dunkel", "hell", "auto")
        val idx = order.indexOf(timelineTheme)
        // An unknown stored value gives indexOf -1, so (-1 + 1) % 3 = 0 and the cycle restarts at
        // "dunkel".
        timelineTheme = order[(idx + 1) % order.size]
        settings.timelineTheme = timelineTheme
    }

    // Eine Erinnerung antippen → das Album im geteilten Bereich öffnen, Viewer auf diesem Bild.
    fun openMemory(album: String, filename: String) {
        memories.open = false
        openAlbum(AlbumSummary(album, "shared"), filename)
    }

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
        loadDurchlaufCount(who)
        return AppState.LoggedIn(who)
    }

    fun loadDurchlaufCount(who: WhoAmI? = (state as? AppState.LoggedIn)?.who) {
        val rights = who?.rights ?: return
        val bereicheMitBeitragen = listOf("shared", "personal").filter { "contribute" in (rights[it] ?: emptyList()) }
        // Without contribute rights in any area the count is set to 0 and no request is made.
        if (bereicheMitBeitragen.isEmpty()) { durchlaufCount = 0; return }
        loadDurchlaufCount(bereicheMitBeitragen)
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
        if (fuerPapierkorb.isNotEmpty()) pendingTrash = fuerPapierkorb

        if (erlaubt.isEmpty()) {
            curateStatus =
                when (uebersprungen) {
                    1 -> t(Res.string.vm_kept_one)
                    // Nothing was skipped, so the status is cleared.
                    0 -> null
                    else -> t(Res.string.vm_kept_all_n, uebersprungen)
                }
            clearSelection()
            return
        }

        // Set before launching so a second call returns at the guard above.
        curateBusy = true
        viewModelScope.launch { DeleteSelectionTask(erlaubt, this@AppViewModel, uebersprungen)() }
    }

    /**
     * Restores a stored session: asks the server who is logged in and moves to the matching
     * state. Falls back to [AppState.Setup] when there is no stored session or the check fails.
     *
     * A 401 clears the session without showing an error.
     */
    private fun checkStoredSession() {
        val url = settings.baseUrl
        // Both a stored base URL and a session are needed. If either is missing, no network check
        // is made.
        if (url == null || settings.session() == null) {
            state = AppState.Setup
            return
        }
        viewModelScope.launch {
            state = AppState.Checking
            try {
                // lastUser is saved before the state changes, so the new state already sees it.
                state = stateFor(api.whoami(url).also { settings.lastUser = it.user })
            } catch (e: MpdHttpException) {
                // Any HTTP error drops the stored session. Only a 401 does so silently.
                if (e.code != 401) error = e.detail
                settings.clearSession()
                state = AppState.Setup
            } catch (e: IOException) {
                // An unreachable server keeps the stored session, so a later check can restore it.
                error = serverUnreachable(e)
                state = AppState.Setup
            }
        }
    }

    /**
     * Logs in with the form's server URL, username and password. On success the base URL is
     * stored and the state for the logged-in user is set.
     *
     * HTTP errors, TLS errors and unreachable servers end up in the error text; on a TLS error
     * the server certificate is fetched so the user can choose to trust it.
     */
    fun login() {
        val url = normalizeUrl(serverUrl)
        if (url == null) {
            error = t(Res.string.vm_err_invalid_server)
            return
        }
        // The normalized URL is written back so that a retry through trustPendingCert uses the
        // same address.
        serverUrl = url
        viewModelScope.launch {
            busy = true; error = null
            try {
                api.login(url, username.trim(), password)
                // The base URL is stored before whoami. If whoami then fails, the URL stays
                // stored.
                settings.baseUrl = url
                // The password is cleared only after a successful login. After a TLS failure it is
                // kept, so the retry can reuse it.
                password = ""
                // Fetch the logged-in user to pick the next state
                val me = api.whoami(url)
                settings.lastUser = me.user
                state = stateFor(me)
            } catch (e: MpdHttpException) {
                error = e.detail
            } catch (e: SSLException) {
                // Offer the server certificate for trust; show the TLS error if it can't be fetched
                try {
                    pendingCert = api.fetchServerCert(url)
                } catch (e2: Exception) {
                    // This shows the original TLS error, not the fetch failure.
                    error = t(Res.string.vm_err_tls_x, e.message)
                }
            } catch (e: IOException) {
                error = serverUnreachable(e)
            }
            finally { busy = false }
        }
    }

    /**
     * Trusts the pending certificate by its SHA-256 fingerprint and retries the login.
     */
    fun trustPendingCert() {
        val info = pendingCert ?: return
        settings.trustedCertSha256 = info.sha256
        pendingCert = null
        login()
    }

    /**
     * Drops the pending certificate without trusting it.
     */
    fun dismissPendingCert() {
        pendingCert = null
    }

    fun loadAlbums() {
        // Once albums are set, they are never reloaded. While the value is still null, for example
        // after a failed request, each call tries again.
        if (albums != null) return
        viewModelScope.launch {
            albumsError = null
            try { albums = api.albums(baseUrl) }
            catch (e: MpdHttpException) { albumsError = t(Res.string.vm_err_http_x, e.code.toString(), e.detail) }
            catch (e: IOException) { albumsError = serverUnreachable(e) }
        }
    }

    // Öffnet ein Album. Optional direkt mit der Lightbox auf einem bestimmten Bild.
    fun openAlbum(summary: AlbumSummary, showFile: String? = null) {
        // Doppel-Klick / mehrfaches Auslösen darf nicht zwei Requests feuern.
        if (albumLoading) return
        viewModelScope.launch {
            albumLoading = true
            albumsError = null
            val space = summary.space
            pendingSpace = space
            try {
                val envelope = api.album(baseUrl, space, summary.name)
                val content = envelope.content
                val (photos, idx) = buildPhotos(content.elements, summary.name, content.meta.showLocked)
                // If the raw envelope has no "meta" or no "elements", the original falls back to
                // an empty object or an empty list.
                openAlbum =
                    OpenAlbum(
                        summary = summary.copy(year = content.meta.year),
                        title = content.meta.title.ifBlank { summary.name },
                        elements = content.elements,
                        photos = photos,
                        photoIndexById = idx,
                        showLocked = content.meta.showLocked,
                        mediaCount = content.elements.count { it.type == "photo" || it.type == "video" },
                        textCount = content.elements.count { it.type == "text" },
                        readOnly = content.readOnly,
                        rawMeta = envelope.raw["meta"]?.jsonObject ?: JsonObject(emptyMap()),
                        rawElements = envelope.raw["elements"]?.jsonArray
                            ?.map { it.jsonObject } ?: emptyList(),
                        baseModified = modifiedOf(envelope.raw),
                    )
                if (showFile != null) {
                    // If showFile does not match any photo, the album still opens, but without the
                    // lightbox.
                    val i = photos.indexOfFirst { it.file == showFile }
                    if (i >= 0) lightboxIndex = i
                }
            } catch (e: MpdHttpException) {
                albumsError = e.detail
            } catch (e: IOException) {
                albumsError = serverUnreachable(e)
            } finally {
                // zuverlässig wieder freigeben, egal welcher Ausgang
                albumLoading = false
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

    // Undo/Redo
    //
    // Undo sichert den KOMPLETTEN Seitenstand (OpenAlbum) vor einer Änderung. Rückgängig und
    // Wiederholen laufen wie jede andere Änderung über den Auto-Save.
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
        // The page goes back, the server version it is based on stays the current one.
        openAlbum = vorher.copy(baseModified = album.baseModified)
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
        openAlbum = nachher.copy(baseModified = album.baseModified)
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

    fun updateLink(id: String, url: String, title: String, note: String) {
        val trimmedUrl = url.trim()
        // An empty URL is rejected, but the title and note may be empty.
        if (trimmedUrl.isEmpty()) return
        val trimmedTitle = title.trim()
        val trimmedText  = note.trim()
        updateElement(
            id,
            { it.copy(url = trimmedUrl, title = trimmedTitle, note = trimmedText) },
            {
                JsonObject(
                    it + mapOf(
                        "url" to JsonPrimitive(trimmedUrl),
                        "title" to JsonPrimitive(trimmedTitle),
                        "note" to JsonPrimitive(trimmedText),
                    )
                )
            },
        )
    }

    // ── Datei löschen ────────────────────────────────────────

    fun requestDeleteFile(elem: PdxElement) { pendingDelete = elem }
    fun cancelDeleteFile()    { pendingDelete = null }
    fun clearDeleteNotice()   { deleteNotice = null }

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
                val resp = api.deleteFile(baseUrl, open.summary.space, open.summary.name, file, albumContext = true)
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
                            baseModified = modifiedOf(fresh.raw),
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
                sm = MpdApi.thumbnailPath(sp, al, file, "sm"),
                m = MpdApi.thumbnailPath(sp, al, file, "m"),
                xl = MpdApi.thumbnailPath(sp, al, file, "xl"),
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

    // ── Sub-element insertion ─────────────────────────────────────────────────

    fun addLink(afterId: String?, url: String, title: String, note: String) {
        // Does nothing without an open album, outside edit mode, or when the URL is blank after
        // trimming.
        val album = openAlbum ?: return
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
        val album = openAlbum ?: return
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
        val album = openAlbum ?: return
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
        val album = openAlbum ?: return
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
        val album = openAlbum ?: return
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
    fun setAlbumCover(elem: PdxElement, onDone: (String?) -> Unit) {
        val album = openAlbum ?: return
        // Elements without a file are ignored silently. Unlike the add methods, this does not
        // check edit mode.
        val filename = elem.file ?: return
        setAlbumCover(elem, album, filename, onDone)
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
            val album = openAlbum ?: return@launch
            save(album)
        }
    }

    fun saveNow() {
        val album = openAlbum ?: return
        // Cancels any pending auto-save so this save is not followed by a redundant one. The album
        // is captured before launching.
        autoSaveJob?.cancel()
        viewModelScope.launch { save(album) }
    }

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
        } catch (e: IOException) {
            saveState = SaveState.Error
            saveError = serverUnreachable(e)
        }
    }

    // Fills in missing thumbnails and resolutions of the open album from a fresh fetch.
    private suspend fun refreshEnrichment() {
        val album = openAlbum ?: return
        val needs = album.elements.any {
            (it.type == "photo" || it.type == "video") &&
                it.error == null &&
                (it.thumbnails == null || it.resolution == null)
        }
        if (!needs) return

        // A failed fetch is dropped silently and the album stays as it was.
        val fresh = runCatching {
            api.album(baseUrl, album.summary.space, album.summary.name)
        }.getOrNull()?.content?.elements?.associateBy { it.id } ?: return

        // The fetch suspends, so the open album may have changed meanwhile; results are applied
        // only if the same album is still open.
        val current = openAlbum ?: return
        if (current.summary != album.summary) return

        val merged = current.elements.map { el ->
            val f = fresh[el.id] ?: return@map el
            el.copy(
                resolution = f.resolution ?: el.resolution,
                blurhash = f.blurhash ?: el.blurhash,
                thumbnails = f.thumbnails ?: el.thumbnails,
                original = f.original ?: el.original,
                editableFormat = f.editableFormat,
                error = f.error,
            )
        }
        // Nothing new arrived, so state is left untouched to avoid a needless update.
        if (merged == current.elements) return

        val (photos, byId) = buildPhotos(merged)
        openAlbum = current.copy(
            elements = merged,
            photos = photos,
            photoIndexById = byId,
        )
    }

    private fun buildPhotos(
        elements: List<PdxElement>,
        albumName: String? = null,
        showLocked: Boolean = openAlbum?.showLocked ?: true,
    ): Pair<List<Photo>, Map<String, Int>> {
        val nameFallback = albumName ?: openAlbum?.summary?.name ?: ""
        val space = openAlbum?.summary?.space
        // A photo is shown only with thumbnails, an original and no error; locked ones only when
        // showLocked is set.
        val hits = elements.filter {
            it.type == "photo" && it.thumbnails != null && it.error == null && it.original != null &&
                (showLocked || !it.locked)
        }
        val photos = hits.map {
            val t = it.thumbnails!!
            Photo(
                file = it.file ?: "",
                space = space ?: pendingSpace ?: "",
                album = it.sourceAlbum ?: nameFallback,
                mUrl = baseUrl + t.m,
                xlUrl = baseUrl + t.xl,
                fullUrl = if (t.full.isNotBlank()) baseUrl + t.full else null,
                originalUrl = baseUrl + it.original!!,
                resolution = it.resolution,
                editableFormat = it.editableFormat,
            )
        }
        // Indexes point into photos, not elements: for [video a, photo b, photo c] this gives {b:
        // 0, c: 1}.
        val byId = hits.withIndex().associate { (i, e) -> e.id to i }
        return photos to byId
    }

    /** Album neu laden. */
    fun reloadAlbum() {
        val s = openAlbum?.summary ?: return
        // The undo/redo snapshots belong to the page being replaced.
        verlaufLeeren()
        openAlbum(s)
    }

    // Home tab (persisted).
    fun switchHomeTab(tab: Int) { homeTab = tab; settings.homeTab = tab }

    fun moduleAllowed(key: String): Boolean {
        // Without a logged-in user every module is allowed.
        val who = (state as? AppState.LoggedIn)?.who ?: return true
        return moduleFree(key, who.modules, missingModules)
    }

    fun tryOpenModule(key: String, open: () -> Unit) {
        if (moduleAllowed(key)) open() else lockedModuleInfo = key
    }

    // Loads the timeline (seamlessly paging). [refresh] restarts from page 1.
    fun loadTimeline(refresh: Boolean = false) {
        if (refresh) {
            loadDurchlaufCount()
            // Cancelling first means the old job's finally block sees itself inactive and leaves
            // the spinner and load time alone, so it cannot reset state after the clear below.
            timelineJob?.cancel()
            timelineItems.clear()
            timelineCursor = null
            timelineEnd = false
            timelineError = null
        } else if (timelineJob?.isActive == true) return
        // Once the last page has arrived, non-refresh calls do nothing until a refresh resets this
        // flag.
        if (timelineEnd) return
        timelineJob = viewModelScope.launch {
            timelineLoading = true
            try {
                // Fetches every page in one job, 500 items per request, until the server returns
                // no next cursor.
                do {
                    val page = try {
                        api.timeline(baseUrl, timelineCursor, 500)
                    } catch (e: IOException) {
                        // One retry after a short pause
                        delay(1500)
                        // A second IOException here is not retried and falls through to the outer
                        // handler as an unreachable-server error.
                        api.timeline(baseUrl, timelineCursor, 500)
                    }
                    timelineItems.addAll(page.items)
                    timelineCursor = page.nextCursor
                    timelineEnd = page.nextCursor == null
                    // Rebuilt after each page so the feed grows while later pages are still
                    // loading.
                    rebuildTimelineFeed()
                } while (!timelineEnd)
                timelineError = null
            } catch (e: MpdHttpException) {
                // A 403 means the module is locked, and any other HTTP error shows the server's
                // detail text.
                timelineError = if (e.code == 403) moduleLockedText("Timeline") else e.detail
            } catch (e: IOException) {
                timelineError = serverUnreachable(e)
            } finally {
                // Only the currently-running job resets the spinner (ignore cancelled predecessors)
                if (isActive) {
                    timelineLoading = false
                    timelineLoadedAt = System.currentTimeMillis()
                }
            }
        }
    }

    // Reads the device folders off the main thread, then publishes them on the main thread
    fun loadDeviceFolderList() {
        viewModelScope.launch(Dispatchers.IO) {
            val found = plattform.localFolders()
            withContext(Dispatchers.Main) {
                DeviceFolderListUpdate(this@AppViewModel, found)()
            }
        }
    }

    // Flips a bucket's hidden state and persists it
    fun toggleTimelineBucket(bucket: String) {
        timelineHiddenBuckets = if (bucket in timelineHiddenBuckets) timelineHiddenBuckets - bucket
        else timelineHiddenBuckets + bucket
        settings.timelineHiddenBuckets = timelineHiddenBuckets  // persisted
        loadLocalMedia()
    }

    fun trashFinished(ok: Boolean, count: Int) {
        // Cleared whether or not the trash succeeded, but the status and reload happen only on
        // success.
        pendingTrash = emptyList()
        clearSelection()
        if (ok) {
            curateStatus = plural(Res.plurals.vm_trashed_n, count)
            loadLocalMedia()
        }
    }

    fun localEditFinished(ok: Boolean) {
        // Cleared on failure too, so a failed edit is not offered again.
        pendingLocalEdit = null
        if (ok) {
            curateStatus = t(Res.string.vm_saved)
            loadLocalMedia()
        }
    }

    fun sichereJetzt(keys: List<String>) {
        // Duplicates and blank keys are dropped; if nothing remains, no backup starts and the
        // selection is kept.
        val p = keys.distinct().filter { it.isNotBlank() }
        if (p.isEmpty()) return
        plattform.sichereJetzt(p)
        curateStatus = plural(Res.plurals.vm_backing_up_n, p.size)
        clearSelection()
    }

    // ---- Timeline ----

    open fun zeigePapierkorb() {}

    /** Fotos des Geräts, die noch NICHT gesichert sind (Preflight). */
    fun getUngesichert(): List<String> {
        val sicher = backupBuckets
        // Device items in the feed are the ones not yet on the server. Only those in whitelisted
        // albums count.
        return timelineFeed
            .filter { it.localUri != null && it.localKey.isNotBlank() && it.album in sicher }
            .map { it.localKey }
    }

    /**
     * Nach einem Sicherungslauf Timeline und Geräte-Fotos nachladen,
     * aber nur wenn der letzte Lauf neuer ist als der letzte Timeline-Load.
     */
    fun refreshAfterBackup() {
        if (timelineItems.isEmpty()) return
        // Nothing is reloaded unless a backup ran after the last timeline load. An empty timeline
        // is never loaded here.
        if (settings.backupLastRun <= timelineLoadedAt) return
        loadTimeline(refresh = true)
        loadLocalMedia()
    }

    fun loadLocalMedia() {
        // Cancelling the previous scan keeps an older, slower scan from overwriting newer results.
        localMediaJob?.cancel()
        localMediaJob = viewModelScope.launch(Dispatchers.IO) {
            val hidden = timelineHiddenBuckets   // mutableStateOf lesen ist thread-sicher
            val scanned = plattform.scanLocalMedia(hidden)
            val keys = plattform.ledgerKeys()
            // The state lists and the ledger are changed only on the main thread.
            withContext(Dispatchers.Main) {
                applyLocalMedia(scanned, keys)
            }
        }
    }

    /**
     * Mischt Server-Timeline und nur auf dem Gerät liegende Fotos zum Feed.
     * Ob ein Geräte-Foto schon auf dem Server liegt, entscheidet
     * Regeln.nurAufDemGeraet.
     */
    fun rebuildTimelineFeed() {
        val serverSchluessel = HashSet<String>(timelineItems.size * 2)
        // Zeitstempel-Präfixe der Server-Dateinamen (erste 19 Zeichen).
        val serverStempel = HashSet<String>(timelineItems.size * 2)
        for (item in timelineItems) {
            serverSchluessel.add(Regeln.nameTagSchluessel(item.file, item.date))
            // Server files with names shorter than 19 characters add no timestamp prefix.
            if (item.file.length >= 19) serverStempel.add(item.file.take(19))
        }
        val gesichert = Regeln.nurAufDemGeraet(
            localItems.toList(), backupLedger, serverStempel, serverSchluessel,
            { it.localKey }, { it.file },
            { it.date.take(10) }
        )
        timelineFeed.clear()
        // With no device-only photos, the server order is kept without sorting.
        if (gesichert.isEmpty()) timelineFeed.addAll(timelineItems)
        else timelineFeed.addAll(
            (timelineItems + gesichert).sortedWith(TimelineByDateDescending())
        )
        // Gesicherte Geräte-Fotos = Geräte-Bestand minus NUR-Gerät-Fotos
        // (identisch zur Feed-Entscheidung).
        val nurGeraet = gesichert.mapTo(HashSet()) { it.localKey }
        // This uses the same device-only set as the feed, so every local photo is either in the
        // feed or here, never both.
        gesichertAufGeraet = localItems.filter { it.localKey !in nurGeraet }
        timelineFeedVersion++
    }

    /** Größe aller gesicherten Geräte-Fotos in Bytes. */
    fun getGesichertBytes(): Long = gesichertAufGeraet.sumOf { it.size }

    /** Gesicherte Geräte-Fotos zum Löschen vormerken. */
    fun speicherFreigeben() {
        val uris = gesichertAufGeraet.mapNotNull { it.localUri }
        // With nothing to free, any pending trash request stays as it was.
        if (uris.isEmpty()) return
        pendingTrash = uris
    }

    /** Öffnet ein Video (Server-URL oder lokale URI). */
    fun openVideoUrl(url: String) { videoUrl = url }

    /** Schließt den Timeline-Lightbox. */
    fun closeTimelineLightbox() { timelineLightbox = null }

    private fun toPhoto(item: TimelineItem): Photo {
        // Geräte-Foto: ohne Space, zeigt direkt die lokale URI.
        if (item.localUri != null) {
            // A device photo has no space, and all four URLs point to the same local URI.
            return Photo(item.file, "", item.album, item.localUri, item.localUri,
                item.localUri, item.localUri, item.resolution, false,
                true)
        }
        return Photo(
            file = item.file,
            space = item.space,
            album = item.album,
            mUrl = baseUrl + (item.thumbnails?.m ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "m")),
            xlUrl = baseUrl + (item.thumbnails?.xl ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "xl")),
            fullUrl = baseUrl + (item.thumbnails?.full?.takeIf { it.isNotBlank() } ?: MpdApi.thumbnailPath(item.space, item.album, item.file, "full")),
            originalUrl = baseUrl + (item.original ?: MpdApi.originalPath(item.space, item.album, item.file)),
            item.resolution,
            item.referenced,
            editableFormat = item.editableFormat
        )
    }

    fun openFromTimeline(item: TimelineItem) {
        if (item.type == "video") {
            // Geräte-Video direkt über seine lokale Uri.
            if (item.localUri != null) {
                openVideoUrl(item.localUri)
                return
            }
            // Server-Video: URL über den URL-Builder aufbauen.
            val base = baseUrl.toHttpUrlOrNull() ?: return
            openVideoUrl(
                base.newBuilder()
                    .addPathSegment("api").addPathSegment("video")
                    .addPathSegment(item.space).addPathSegment(item.album)
                    .addPathSegment(item.file)
                    .build().toString()
            )
        } else {
            val fotos = timelineFeed.filter { it.type == "photo" }   // Feed-Reihenfolge = Wisch-Folge
            // The index counts within the photo-only list, not the whole feed, since videos are
            // skipped in the lightbox.
            val index = fotos.indexOfFirst {
                it.space == item.space && it.album == item.album && it.file == item.file
            }
            // An item not found leaves the lightbox unchanged.
            if (index >= 0) timelineLightbox = fotos.map { toPhoto(it) } to index
        }
    }

    fun bumpEditVersion(file: String) {
        // The current time serves as the version, so each edit yields a new value.
        editVersions[file] = System.currentTimeMillis()
    }

    /** EXIF-Datum (nur mit Uhrzeit), GPS-Pin und Höhe eines Fotos auf dem Server schreiben. */
    suspend fun writeExif(photo: Photo, date: String?, time: String?, lat: Double?, lon: Double?, alt: Double?): Result<Unit> =
        runCatching {
            api.saveExif(baseUrl, photo.space, photo.album, photo.file,
                if (date != null && time != null) "${date}T$time" else null, lat, lon, alt, null)
            bumpEditVersion(photo.file)
        }

    /** Vorschau einer Umbenennung: endgültiger Dateiname und ob er schon vergeben ist. */
    suspend fun checkRename(photo: Photo, stem: String): Result<Pair<String, Boolean>> =
        runCatching { api.renamePreview(baseUrl, photo.space, photo.album, photo.file, stem) }

    /** Benennt das Foto in [newName] um (die Endung bleibt) und lädt das Album neu. */
    suspend fun renameImage(photo: Photo, newName: String): Result<Unit> =
        runCatching {
            api.renamePhoto(baseUrl, photo.space, photo.album, photo.file, newName.substringBeforeLast('.'))
            reloadAlbum()
        }

    /** Setzt das Foto auf das Original zurück; ein Fehler kommt als Meldung. */
    suspend fun resetPhotoToOriginal(photo: Photo) {
        runCatching { api.resetPhoto(baseUrl, photo.space, photo.album, photo.file) }
            .onSuccess { bumpEditVersion(photo.file) }
            .onFailure { meldung(it.message ?: it.javaClass.simpleName) }
    }

    /** Verschiebt ein Element des offenen Albums vor bzw. hinter das Ziel-Element. */
    fun moveElement(id: String, targetId: String, before: Boolean) {
        if (id == targetId) return
        val vorher = openAlbum ?: return

        // Neue Reihenfolge oder null, wenn id oder targetId fehlt.
        fun <T> List<T>.moved(idOf: (T) -> String): List<T>? {
            val von = indexOfFirst { idOf(it) == id }
            val ziel = indexOfFirst { idOf(it) == targetId }
            if (von < 0 || ziel < 0) return null
            val neu = toMutableList()
            val stueck = neu.removeAt(von)
            val stelle = if (before) ziel else ziel + 1
            // After removing the moved element, every index behind it shifts down by one. Example:
            // [a,b,c,d,e], moving b after d gives von=1, stelle=4, nach=3, so the result is
            // [a,c,d,b,e].
            val nach = if (von < stelle) stelle - 1 else stelle
            neu.add(nach.coerceIn(0, neu.size), stueck)
            return neu
        }

        val typed = vorher.elements.moved { it.id }
            ?: return
        // Raw elements are matched by id, then src, then file. If either id is missing here, the
        // move is abandoned even when the typed list matched.
        val raw = vorher.rawElements.moved { el ->
            ((el["id"] as? JsonPrimitive)?.contentOrNull
                ?: (el["src"] as? JsonPrimitive)?.contentOrNull
                ?: (el["file"] as? JsonPrimitive)?.contentOrNull
                ?: "")
        } ?: return
        // This runs only after both lists were reordered, so an unchanged order leaves no undo
        // entry and triggers no save.
        if (typed == vorher.elements) return   // Reihenfolge unverändert
        val (photos, index) = buildPhotos(typed)
        openAlbum = vorher.copy(
            elements = typed, rawElements = raw, photos = photos, photoIndexById = index
        )
        // The undo entry holds the state from before the move.
        merkeUndo(vorher)
        saveState = SaveState.Unsaved
        scheduleAutoSave()
    }

    /** Foto-Index eines Elements anhand seiner id bestimmen. */
    fun photoIndexOf(elem: PdxElement): Int? {
        // Null when no album is open or the id is unknown.
        return openAlbum?.photoIndexById?.get(elem.id)
    }

    fun openLightbox(photoIndex: Int) {
        lightboxIndex = photoIndex
    }

    fun closeLightbox() {
        lightboxIndex = null
    }

    fun openPdfUrl(title: String, url: String) {
        openPdf = OpenPdf(title, url)
    }

    // ── Companion ──────────────────────────────────────────

    /** Companion-Status einmalig beim Server abfragen; bis zur Antwort gilt er als deaktiviert. */
    fun pruefeCompanion() {
        // The flag is set to false before launching, so repeated calls return here and only one
        // status request is ever started.
        if (companionEnabled != null) return
        companionEnabled = false
        viewModelScope.launch {
            companionEnabled = api.companionStatus(baseUrl)
        }
    }

    fun openPdf(elem: PdxElement) {
        // documentUrl is appended to baseUrl without a separator; without an open album this
        // returns and leaves openPdf unchanged.
        val url = elem.documentUrl?.let { baseUrl + it } ?: mediaUrl("document", elem) ?: return
        val title = elem.title ?: elem.file ?: ""
        openPdf = OpenPdf(title, url)
    }

    fun closePdf() {
        openPdf = null
    }

    fun openVideo(elem: PdxElement) {
        videoUrl = mediaUrl("video", elem)
    }

    fun closeVideo() {
        videoUrl = null
    }

    /** URL der Mediendatei eines Elements: <base>/api/<kind>/<space>/<album>/<file>. */
    fun mediaUrl(kind: String, elem: PdxElement): String? {
        val album = openAlbum ?: return null
        val base = baseUrl.toHttpUrlOrNull() ?: return null
        // addPathSegment percent-encodes each part, so a "/" inside a name stays within its
        // segment.
        return base.newBuilder()
            .addPathSegment("api")
            .addPathSegment(kind)
            .addPathSegment(album.summary.space)
            .addPathSegment(elem.sourceAlbum ?: album.summary.name)
            .addPathSegment(elem.file ?: "")
            .build()
            .toString()
    }

    fun closeAlbum() {
        verlaufLeeren()
        // Unsaved edits are flushed before the pending auto-save is cancelled and before openAlbum
        // is cleared at the end.
        if (saveState == SaveState.Unsaved) saveNow()
        autoSaveJob?.cancel()
        isEditMode = false
        editingElementId = null
        saveState = SaveState.Idle
        saveError = null
        videoUrl = null
        openPdf = null
        lightboxIndex = null
        openAlbum = null
    }

    /** Abmelden: Session auf dem Server beenden (best effort) und zurueck ins Setup. */
    fun logout() {
        // Without a stored base URL, logout does nothing, not even locally.
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            busy = true
            try {
                api.logout(base)
            } catch (_: IOException) {
                /* lokal trotzdem abmelden */
            } finally {
                busy = false
                missingModules.clear()
                // The next user must not see this user's album list (loadAlbums keeps a loaded list).
                albums = null
                state = AppState.Setup
            }
        }
    }

    val publicBaseUrl: String
        get() {
            val who = (state as? AppState.LoggedIn)?.who
            val host = who?.baseUrl?.trimEnd('/')
            return if (!host.isNullOrBlank()) host else baseUrl.trimEnd('/')
        }

    /** Nach Passwortaenderung: Folgezustand neu bestimmen. */
    fun refreshAfterPasswordChange() {
        val base = settings.baseUrl ?: return
        viewModelScope.launch {
            // A network failure sends the user back to Setup.
            state = try { stateFor(api.whoami(base)) } catch (e: IOException) { AppState.Setup }
        }
    }

    /** Snackbar-Meldung zeigen; bei Klick auf die Aktion wird [onAktion] ausgefuehrt. */
    fun meldung(
        text: String,
        kurz: Boolean = false,
        aktion: String? = null,
        onAktion: (() -> Unit)? = null,
    ) {
        viewModelScope.launch {
            val result = snackbar.showSnackbar(
                message = text,
                actionLabel = aktion,
                duration = if (kurz) SnackbarDuration.Short else SnackbarDuration.Long,
            )
            // The callback runs only on an action click, not on timeout or swipe.
            if (result == SnackbarResult.ActionPerformed) onAktion?.invoke()
        }
    }

    /** Eingabe zu einer Server-URL ohne abschliessenden Slash; ohne Schema wird https angenommen. */
    private fun normalizeUrl(input: String): String? {
        var url = input.trim().trimEnd('/')
        if (url.isEmpty()) return null
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        return url
    }
}
