/*
 * Asks the server to rebuild the trails archive and shows the returned count as a success message,
 * or the error text on failure. Busy is cleared in both cases.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.trails_archive_rebuilt
import de.mivano.mpd.state.Texte

/** Baut das Archiv neu, meldet die gelieferte Anzahl und stößt ein Neuladen an. */
internal suspend fun rebuildTrailsArchive(vm: AppViewModel, reloadTick: MutableState<Int>, busy: MutableState<Boolean>) {
    runCatching { vm.api.trailsRebuildArchive(vm.baseUrl) }
        .onSuccess { n ->
            vm.meldung(Texte.t(Res.string.trails_archive_rebuilt, n), true)
            // Only a success bumps the tick, which prompts a reload.
            reloadTick.value = reloadTick.value + 1
        }
        .onFailure { e -> vm.meldung(trailsErrorText(e)) }
    busy.value = false
}
