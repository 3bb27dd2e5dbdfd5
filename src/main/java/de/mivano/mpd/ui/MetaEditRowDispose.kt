package de.mivano.mpd.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mivano.mpd.AppViewModel

private class MetaEditRowDispose(
    private val vm: AppViewModel,
    private val titleDelegate: MutableState<Any>,
    private val yearDelegate: MutableState<Any>
) : DisposableEffectResult {
    /**
     * When the row leaves composition, title and year are committed together through
     * metaEditRowCommit.
     */
    override fun dispose() {
        metaEditRowCommit(vm, titleDelegate, yearDelegate)
    }
}
