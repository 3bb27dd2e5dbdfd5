package de.mivano.mpd.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

private class TextBlockFocusAction(
    private val focusRequester: FocusRequester
) : suspend CoroutineScope.() -> Unit {
    /**
     * Effect body that moves focus to the field bound to focusRequester.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
