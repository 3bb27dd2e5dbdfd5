/*
 * Holds Compose state for the memories portal: open flag, theme, day offset from today, and the
 * last result, error and loading flag. Each theme change is written through to SettingsStore. load
 * runs in the given scope and turns HTTP and I/O failures into display texts.
 */
package de.mivano.mpd.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.mivano.mpd.api.MemoriesResponse
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.memories_err_locked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.time.LocalDate

val MEMORIES_THEMES = listOf("auto", "creme", "dunkel", "sepia", "nordic", "sunset", "pinnwand")

/** „Erinnerungen-Portal": Themenwahl persistent, Datum-Steuerung,
 *  das API-Ergebnis (data/error/loading). */
internal class MemoriesState(
    private val api: MpdApi,
    private val baseUrl: () -> String,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
) {
    var open by mutableStateOf(false)
    var theme by mutableStateOf(settings.memoriesTheme); private set
    var offsetDays by mutableStateOf(0)      // 0 = heute
    var data by mutableStateOf<MemoriesResponse?>(null)
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    private var laden: Job? = null

    fun chooseTheme(value: String) { theme = value; settings.memoriesTheme = value }
    fun cycleTheme() {
        // Moves to the next theme and wraps around. From pinnwand (index 6), (6 + 1) % 7 gives 0,
        // which is auto. An unknown theme has indexOf -1 and also lands on auto.
        val next = MEMORIES_THEMES[(MEMORIES_THEMES.indexOf(theme) + 1) % MEMORIES_THEMES.size]
        theme = next; settings.memoriesTheme = next
    }

    /** Lädt month-day = heute + offset. */
    fun load(offset: Int = offsetDays) {
        offsetDays = offset
        // A newer load cancels the one still running, so an older answer never overwrites it.
        laden?.cancel()
        laden = scope.launch {
            // The finally block resets loading only when this job is still the current one. A
            // cancelled earlier load therefore cannot end the spinner of the load that replaced
            // it.
            loading = true; error = null
            try {
                val tag = LocalDate.now().plusDays(offset.toLong())
                // Pads month and day to two digits, so 5 March becomes 03-05.
                val monthDay = "%02d-%02d".format(tag.monthValue, tag.dayOfMonth)
                data = api.memories(baseUrl(), monthDay, PRO_JAHR)
            } catch (e: MpdHttpException) {
                data = null
                // A 403 or a missing route shows the locked text. Any other HTTP error shows the
                // server's detail.
                error = if (e.code == 403 || e.routeMissing)
                    Texte.t(Res.string.memories_err_locked) else e.detail
            } catch (e: IOException) { data = null; error = serverUnreachable(e) }
            finally { if (laden == coroutineContext[Job]) loading = false }
        }
    }

    companion object {
        const val PRO_JAHR = 6
    }
}
