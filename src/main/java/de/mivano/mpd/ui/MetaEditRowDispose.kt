package de.mivano.mpd.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mivano.mpd.AppViewModel

internal class MetaEditRowDispose(
    private val vm: AppViewModel,
    private val titleDelegate: MutableState<String>,
    private val yearDelegate: MutableState<String>
) : DisposableEffectResult {
    /**
     * When the row leaves composition, title and year are committed together through
     * metaEditRowCommit.
     */
    override fun dispose() {
        metaEditRowCommit(vm, titleDelegate, yearDelegate)
    }
}

/** Übernimmt Titel und Jahr der Kopfzeile; ein Jahr, das keine Zahl ist, bleibt unverändert. */
internal fun metaEditRowCommit(vm: AppViewModel, titleDelegate: MutableState<String>, yearDelegate: MutableState<String>) {
    vm.setAlbumTitle(titleDelegate.value)
    yearDelegate.value.trim().toIntOrNull()?.let { vm.setAlbumYear(it) }
}
