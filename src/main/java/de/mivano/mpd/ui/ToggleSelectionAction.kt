/*
 * Click action that adds the key to a shared selection set or removes it.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction(
    private val selection: MutableState<Set<Pair<String, String>>>,
    private val selected: Boolean,
    private val key: Pair<String, String>,
): () -> Unit {
    override fun invoke() {
        // The set is replaced rather than mutated, so the state write is observed.
        selection.value = if (selected) selection.value - key else selection.value + key
    }

}
