package de.mivano.mpd

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.state.LinkTokens
import de.mivano.mpd.state.PasswordChangeState
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Zentraler Zustand der App. */
class AppViewModel(
    private val settings: SettingsStore,
    val api: MpdApi,
) : ViewModel() {

    private var autoSaveJob: Job? = null

    internal val missingModules = mutableStateListOf<String>()

    /** Geoeffneter Foto-Index der Lightbox. */
    var lightboxIndex by mutableStateOf<Int?>(null); private set

    var videoUrl by mutableStateOf<String?>(null); private set

    var openPdf by mutableStateOf<OpenPdf?>(null); private set

    var companionEnabled by mutableStateOf<Boolean?>(null); private set

    val linkTokens = LinkTokens(settings)

    val passwordChange = PasswordChangeState(api) { settings.authToken }

    val snackbar = SnackbarHostState()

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
        editMode = false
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
