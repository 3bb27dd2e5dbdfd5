/*
 * Holds the Compose-observable state of the search dialog and runs its queries. Each perform call
 * cancels the previous job, so only the latest query can write results. A query shorter than two
 * characters after trimming clears the state without a request. Otherwise the API is asked after a
 * 300 ms pause, and while it returns null, building is shown and the request is retried.
 */
package de.mivano.mpd.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.SearchResult
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.module_search
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Zustand des Suchen-Dialogs: Solange der Server noch keine Antwort liefert
 * (Index im Aufbau), wird alle 2 Sekunden erneut gefragt.
 */
class SearchState(
    private val api: MpdApi,
    private val baseUrl: () -> String,
    private val scope: CoroutineScope,
) {
    var open by mutableStateOf(false)
    var query by mutableStateOf("")
    var space by mutableStateOf("all")
    var results by mutableStateOf<List<SearchResult>?>(null)
    var building by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    private var job: Job? = null

    fun perform(q: String) {
        query = q
        job?.cancel()
        val trimmed = q.trim()
        // For example, " a " trims to "a", which has length 1, so results reset to null rather
        // than to an empty list.
        if (trimmed.length < 2) {
            results = null; building = false; error = null; return
        }
        job = scope.launch {
            // A newer perform call cancels this job during the pause, so fast typing sends no
            // request for the earlier text.
            delay(300) // Schnell-Input debouncen
            try {
                var resp = api.search(baseUrl(), trimmed, space)
                var tries = 0
                // Allows up to 15 retries 2 s apart, about 30 s plus request time.
                while (resp == null && tries < 15) {
                    building = true
                    delay(2000)
                    resp = api.search(baseUrl(), trimmed, space)
                    tries++
                }
                building = false
                error = null
                // A response that is still null after the retries shows an empty list, not an
                // error.
                results = resp?.results ?: emptyList()
            } catch (e: MpdHttpException) {
                building = false
                // A 403 code or a missing route is shown as the search module being locked.
                error = if (e.code == 403 || e.routeMissing)
                    moduleLockedText(Texte.t(Res.string.module_search)) else e.detail
            } catch (e: IOException) {
                building = false
                error = serverUnreachable(e)
            }
        }
    }
}
