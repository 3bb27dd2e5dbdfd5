/*
 * Compose disposal hook that stores this separator's label in the view model when the row leaves
 * composition.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.PdxElement

/**
 * Speichert beim Verlassen das "ab hier"-Label dieses Trenners.
 */
internal class SeparatorEditRowDispose(
    private val vm: AppViewModel,
    private val elem: PdxElement,
    private val labelState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state at disposal time, so the last typed label is stored.
        vm.setSeparatorLabel(elem.id, labelState.value)
    }
}
