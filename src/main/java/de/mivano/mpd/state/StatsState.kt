/*
 * Loads server statistics into Compose-observable state. The load method launches one coroutine
 * that polls the stats endpoint until it returns a result or the retries run out. After a result
 * arrives, it fetches the text statistics and merges their parts into one summary. The job field
 * stops loads from overlapping. HTTP and I/O failures end scanning and set the error text instead
 * of propagating.
 */
package de.mivano.mpd.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TextStats
import de.mivano.mpd.api.TextYear
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_err_scan_long
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

class StatsState(
    private val api: MpdApi,
    private val baseUrl: () -> String,
    private val scope: CoroutineScope,
) {
    var open by mutableStateOf(false)
    var data by mutableStateOf<StatsResponse?>(null)
    var text by mutableStateOf<TextStats?>(null)       // Text-Statistik (kann fehlen)
    var scanning by mutableStateOf(false)              // Laden/Berechnen der Stats läuft
    var error by mutableStateOf<String?>(null)
    /**
     * Holds the current load coroutine, so load can tell whether one is still active.
     */
    private var job: Job? = null

    // Mehrere Teilergebnisse zu einer Statistik zusammenführen.
    private fun mergeTextStats(parts: List<TextStats>): TextStats? {
        if (parts.isEmpty()) return null
        // A single part is returned unchanged, so its top lists are not trimmed to ten.
        if (parts.size == 1) return parts[0]
        // Sums over the union of keys, counting a missing key as 0, e.g. {a=1} and {a=2, b=3} give
        // {a=3, b=3}.
        fun addCounts(a: Map<String, Long>, b: Map<String, Long>) = (a.keys + b.keys).associateWith { (a[it] ?: 0L) + (b[it] ?: 0L) }
        // Each year that appears in any part gets its elements and words summed across all parts.
        val years = parts.flatMap { it.perYear.keys }.toSet().associateWith { y ->
            TextYear(parts.sumOf { it.perYear[y]?.elements ?: 0L }, parts.sumOf { it.perYear[y]?.words ?: 0L })
        }
        return TextStats(
            totalTextElements = parts.sumOf { it.totalTextElements },
            totalWords = parts.sumOf { it.totalWords },
            totalChars = parts.sumOf { it.totalChars },
            totalAlbumsWithText = parts.sumOf { it.totalAlbumsWithText },
            styleCounts = parts.map { it.styleCounts }.reduce { x, y -> addCounts(x, y) },
            perYear = years,
            topByText = parts.flatMap { it.topByText }.sortedByDescending { it.elements }.take(10),
            topByScore = parts.flatMap { it.topByScore }.sortedByDescending { it.score }.take(10),
        )
    }

    fun load(refresh: Boolean = false) {
        // A running load wins, so a call during it does nothing, even with refresh set.
        if (job?.isActive == true) return
        // Cached data skips the network unless refresh is set. A refresh keeps the old data until
        // the new response replaces it.
        if (!refresh && data != null) return
        job = scope.launch {
            error = null
            try {
                // Solange der Server noch kein Ergebnis liefert (null) → automatisch neu abfragen,
                // höchstens 120 Mal im Abstand von 2,5 s (~5 Min.).
                var resp = api.stats(baseUrl())
                var tries = 0
                // Scanning is only set once the first reply is null, so an immediate result never
                // shows it.
                while (resp == null && tries < 120) { scanning = true; delay(2500); resp = api.stats(baseUrl()); tries++ }
                scanning = false; data = resp
                if (resp == null) error = Texte.t(Res.string.stats_err_scan_long)
                // Text-Statistik separat laden; Fehler dabei werden ignoriert.
                if (resp != null) runCatching { text = mergeTextStats(api.statsText(baseUrl()).values.toList()) }
            } catch (e: MpdHttpException) { scanning = false; error = if (e.code == 403 || e.routeMissing) moduleLockedText("Stats") else e.detail }
            catch (e: IOException) { scanning = false; error = serverUnreachable(e) }
        }
    }
}
