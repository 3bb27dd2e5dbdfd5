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
import de.mivano.mpd.shared.res.vm_err_invalid_server
import de.mivano.mpd.shared.res.vm_err_tls_x
import de.mivano.mpd.state.serverUnreachable
import java.io.IOException
import javax.net.ssl.SSLException
import kotlinx.coroutines.launch

open class AppViewModel(internal val settings: SettingsStore, val api: MpdApi) : ViewModel() {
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
            setState(AppState.Setup)
            return
        }
        viewModelScope.launch {
            setState(AppState.Checking)
            try {
                // lastUser is saved before the state changes, so the new state already sees it.
                setState(stateFor(api.whoami(url).also { settings.lastUser = it.user }))
            } catch (e: MpdHttpException) {
                // Any HTTP error drops the stored session. Only a 401 does so silently.
                if (e.code != 401) setError(e.detail)
                settings.clearSession()
                setState(AppState.Setup)
            } catch (e: IOException) {
                // An unreachable server keeps the stored session, so a later check can restore it.
                setError(serverUnreachable(e))
                setState(AppState.Setup)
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
            setError(t(Res.string.vm_err_invalid_server))
            return
        }
        // The normalized URL is written back so that a retry through trustPendingCert uses the
        // same address.
        serverUrl = url
        viewModelScope.launch {
            setBusy(true); setError(null)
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
                setState(stateFor(me))
            } catch (e: MpdHttpException) {
                setError(e.detail)
            } catch (e: SSLException) {
                // Offer the server certificate for trust; show the TLS error if it can't be fetched
                try {
                    pendingCert = api.fetchServerCert(url)
                } catch (e2: Exception) {
                    // This shows the original TLS error, not the fetch failure.
                    setError(t(Res.string.vm_err_tls_x, e.message))
                }
            } catch (e: IOException) {
                setError(serverUnreachable(e))
            }
            finally { setBusy(false) }
        }
    }

    /**
     * Trusts the pending certificate by its SHA-256 fingerprint and retries the login.
     */
    fun trustPendingCert() {
        val info = pendingCert ?: return
        // Without a fingerprint, nothing is trusted and the pending certificate stays.
        val hex = info.sha256 ?: return
        settings.setTrustedCertSha256(hex)
        pendingCert = null
        login()
    }

    /**
     * Drops the pending certificate without trusting it.
     */
    fun dismissPendingCert() {
        pendingCert = null
    }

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
}
