package de.mivano.mpd

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.AppSettingsData
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.state.FavoritesState
import de.mivano.mpd.state.LinkTokens
import de.mivano.mpd.state.MemoriesState
import de.mivano.mpd.state.PasswordChangeState
import de.mivano.mpd.state.SearchState
import de.mivano.mpd.state.StatsState
import de.mivano.mpd.state.Texte
import de.mivano.mpd.state.UsersState
import de.mivano.mpd.ui.theme.MpdThemeId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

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
    fun t(res: StringResource, vararg args: Any): String = Texte.t(res, *args)

    /** Plural-Variante von [t]; wählt die Form nach [n]. */
    fun plural(res: PluralStringResource, n: Int, vararg args: Any): String =
        Texte.plural(res, n, *args)

    var settingsOpen by mutableStateOf(false)
    var connectOpen by mutableStateOf(false)
    var themePickerOpen by mutableStateOf(false)

    /** Nutzerweite App-Einstellungen; null, solange sie nicht geladen sind. */
    var appSettings by mutableStateOf<AppSettingsData?>(null)
    private var tileCoverAlbum by mutableStateOf<AlbumSummary?>(null)
    private var tileRenameAlbum by mutableStateOf<AlbumSummary?>(null)
    private var tileCropAlbum by mutableStateOf<AlbumSummary?>(null)
    private var tileDeleteAlbum by mutableStateOf<AlbumSummary?>(null)
    private var tileShareAlbum by mutableStateOf<AlbumSummary?>(null)
    private var photoShare by mutableStateOf<TimelineItem?>(null)
    private var contribOpen by mutableStateOf(false)
    private var createAlbumOpen by mutableStateOf(false)
    private var folderCandidates by mutableStateOf<List<DeviceFolder>?>(null)
    private var folderCandidatesError by mutableStateOf<String?>(null)
    private var userSettings by mutableStateOf<UserSettingsTarget?>(null)
    /**
     * The state helpers share viewModelScope, so their coroutines are cancelled when this
     * ViewModel is cleared.
     */
    val users = UsersState(api, settings, viewModelScope)
    var alertBanner by mutableStateOf<String?>(null)
        private set
    var trailsRecordingLevel by mutableStateOf(settings.trailsRecordingLevel)
        private set
    /** Aktiver App-Farbton. */
    var themeId by mutableStateOf(MpdThemeId.fromName(settings.themeName))
        private set
    var spaceFilter by mutableStateOf<String?>(null)
        private set
    var coverPickerOpen by mutableStateOf(false)
        private set
    var toursOpen by mutableStateOf(false)
        private set
    var trailsOpen by mutableStateOf(false)
        private set
    var trailsDate by mutableStateOf<String?>(null)
        private set
    /**
     * baseUrl is passed as a lambda, so each call reads the current value rather than the one at
     * construction.
     */
    val search = SearchState(api, { baseUrl }, viewModelScope)
    private var pendingScrollElementId by mutableStateOf<String?>(null)
    private var uploadError by mutableStateOf<String?>(null)
    /**
     * Keeps the running job so it can be cancelled or replaced; null while none has been started.
     */
    private var uploadPollJob: Job? = null
    var timelineUncuratedOnly by mutableStateOf(false)
        private set
    val timelineSelection = mutableStateListOf<TimelineItem>()
    var curateBusy by mutableStateOf(false)
        private set
    var curateStatus by mutableStateOf<String?>(null)
        private set
    private val recycleBySpace = mutableStateMapOf<String, Boolean>()
    val favorites = FavoritesState(api, { baseUrl }, viewModelScope)
    val memories = MemoriesState(api, { baseUrl }, settings, viewModelScope)
    var timelineTheme by mutableStateOf(settings.timelineTheme)
        private set
    val stats = StatsState(api, { baseUrl }, viewModelScope)
    // ── Nutzer-/Sitzungszustand ─────────────────────────────────────────────────────────────────
    var state by mutableStateOf<AppState>(AppState.Checking); private set
    /**
     * Empty string when no base URL has been stored yet.
     */
    var serverUrl by mutableStateOf(settings.baseUrl ?: ""); private set
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var pendingCert by mutableStateOf<String?>(null); private set
    /**
     * This block runs after the fields above and before those declared below it. Moving a field
     * across it changes what is already set when the callbacks are registered and
     * checkStoredSession() runs.
     */
    init {
        api.setOnMustChangePassword {
            // Launched in viewModelScope so the follow-up work stops when the ViewModel is
            // cleared.
            viewModelScope.launch { mustChangePassword() }
        }
        // Fehlende Module einmalig vormerken.
        api.setOnModuleMissing { key -> if (key !in missingModules) missingModules.add(key) }
        checkStoredSession()
    }
    // ── Alben ───────────────────────────────────────────────────────────────────────────────────
    var albums by mutableStateOf<List<JsonObject>?>(null); private set
    /** Scrollposition der Albenliste. */
    private var albumsScrollIndex by mutableStateOf(0)
    private var albumsScrollOffset by mutableStateOf(0)
    var albumsError by mutableStateOf<String?>(null); private set
    var openAlbum by mutableStateOf<OpenAlbum?>(null); private set
    var albumLoading by mutableStateOf(false); private set
    var isEditMode by mutableStateOf(false); private set
    var editingElementId by mutableStateOf<String?>(null); private set
    var saveState by mutableStateOf(SaveState.Idle); private set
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
    var pendingDelete by mutableStateOf<String?>(null); private set
    var deleteNotice by mutableStateOf<String?>(null); private set
    var pendingUndoDelete by mutableStateOf<String?>(null); private set
    var conflictOpen by mutableStateOf(false); private set
    var emptySaveConfirmOpen by mutableStateOf(false); private set
    /**
     * Plain flag, not state: it only steers the next save and never triggers recomposition.
     */
    private var emptySaveApproved = false
    private var pendingSpace: String? = null
    var homeTab by mutableStateOf(settings.homeTab); private set
    var lockedModuleInfo by mutableStateOf<String?>(null); private set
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
    var durchlaufCount by mutableStateOf(0); private set
    private var localMediaAsked = false
    var timelineHiddenBuckets by mutableStateOf(settings.timelineHiddenBuckets); private set
    var timelineFoldersOpen by mutableStateOf(false)
    var deviceFolderList by mutableStateOf<List<DeviceFolder>?>(null); private set
    var pendingTrash by mutableStateOf<List<TimelineItem>>(emptyList()); private set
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
    var gesichertAufGeraet by mutableStateOf<List<String>>(emptyList()); private set
    var timelineLightbox by mutableStateOf<Int?>(null)
    val editVersions = mutableStateMapOf<String, Long>()
    var lightboxIndex by mutableStateOf<Int?>(null)
    var videoUrl by mutableStateOf<String?>(null)
    var openPdf by mutableStateOf<String?>(null)
    var companionEnabled by mutableStateOf<Boolean?>(null); private set
    val linkTokens = LinkTokens(settings)
    val passwordChange = PasswordChangeState(api, settings, viewModelScope)
    /**
     * SnackbarHostState tracks the shown snackbar itself, so it needs no mutableStateOf wrapper.
     */
    val snackbar = SnackbarHostState()
}
