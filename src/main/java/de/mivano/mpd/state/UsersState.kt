/*
 * Holds the admin user dialog's open flag and the last loaded user list as Compose state, filled
 * by coroutines launched on the given scope. Both load and op do nothing when settings has no base
 * URL; op runs a change, then refetches the list before calling back.
 */
package de.mivano.mpd.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.mivano.mpd.api.AdminUsersResponse
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.err_generic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Admin-User-Verwaltung: Dialog-Zustand und die zuletzt geladene Benutzerliste.
 */
class UsersState(private val api: MpdApi, private val settings: SettingsStore, private val scope: CoroutineScope) {
    var open by mutableStateOf(false)
    var list by mutableStateOf<AdminUsersResponse?>(null)

    fun load() {
        val base = settings.baseUrl ?: return
        // runCatching drops a failed fetch, so list keeps its previous value.
        scope.launch { runCatching { api.adminUsers(base) }.onSuccess { list = it } }
    }

    /**
     * Führt [op] aus, lädt bei Erfolg die Liste neu und meldet anschließend an [onDone]
     * `null` oder den anzuzeigenden Fehlertext zurück.
     */
    fun op(op: suspend (String) -> Unit, onDone: (String?) -> Unit = {}) {
        val base = settings.baseUrl ?: return
        scope.launch {
            try {
                op(base)
                // If this refetch throws after op already succeeded, onDone still receives an
                // error text.
                list = api.adminUsers(base)
                onDone(null)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of reporting it as an
                // error.
                if (e is CancellationException) throw e
                onDone(e.message ?: Texte.t(Res.string.err_generic))
            }
        }
    }
}
