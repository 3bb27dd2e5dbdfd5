/*
 * Deletes a trails source on the server, either all of it or only its time range, and reports the
 * result through vm.meldung. Afterwards it clears busy and closes the dialog whether or not the
 * call worked.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TrailSource
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.trails_src_deleted
import de.mivano.mpd.state.Texte

/** Löscht die ganze Quelle oder nur ihren Zeitraum [firstTs, lastTs + 1). */
internal suspend fun deleteSourceDialogRun(onDismiss: () -> Unit, onDone: () -> Unit, vm: AppViewModel, source: TrailSource, wholeSource: MutableState<Boolean>, busy: MutableState<Boolean>) {
    runCatching {
        // For a partial delete the end bound is lastTs + 1, so the exclusive range still covers
        // the last timestamp. For example, lastTs 500 gives 501, and a null lastTs gives 1.
        vm.api.trailsDeleteSource(
            vm.baseUrl,
            source.source,
            if (wholeSource.value) null else source.firstTs,
            if (wholeSource.value) null else (source.lastTs ?: 0L) + 1L
        )
    }.onSuccess {
        vm.meldung(Texte.t(Res.string.trails_src_deleted), true)
    }.onFailure { e -> vm.meldung(trailsErrorText(e)) }

    busy.value = false
    // onDismiss runs before onDone.
    onDismiss(); onDone()
}
