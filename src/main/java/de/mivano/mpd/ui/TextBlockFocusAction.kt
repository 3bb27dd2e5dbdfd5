/*
 * Suspending action that ignores its scope and requests focus through the given FocusRequester.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class TextBlockFocusAction(
    private val focusRequester: FocusRequester
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
