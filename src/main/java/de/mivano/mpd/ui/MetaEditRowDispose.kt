package de.mivano.mpd.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mivano.mpd.AppViewModel

internal class MetaEditRowDispose(
    private val vm: AppViewModel,
    private val titleState: MutableState<String>,
    private val yearState: MutableState<String>
) : DisposableEffectResult {
    /**
     * When the row leaves composition, title and year are committed together through
     * metaEditRowCommit.
     */
    override fun dispose() {
        metaEditRowCommit(vm, titleState, yearState)
    }
}

/** Übernimmt Titel und Jahr der Kopfzeile; ein Jahr, das keine Zahl ist, bleibt unverändert. */
internal fun metaEditRowCommit(vm: AppViewModel, titleState: MutableState<String>, yearState: MutableState<String>) {
    vm.setAlbumTitle(titleState.value)
    yearState.value.trim().toIntOrNull()?.let { vm.setAlbumYear(it) }
}
