/*
 * Disposal hook that writes a text block's edited text and quote source back to the view model
 * when the editor leaves composition.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.PdxElement

internal class TextBlockEditorDispose(
    private val vm: AppViewModel,
    private val elem: PdxElement,
    private val valueState: MutableState<TextFieldValue>,
    private val sourceState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Saves the text first, then the source, both under the element id captured at
        // construction.
        vm.commitTextEdit(elem.id, valueState.value.text)
        vm.setQuoteSource(elem.id, sourceState.value)
    }
}
