package de.mivano.mpd.ui

import androidx.compose.runtime.Composable

/** Auf Desktop ohne Wirkung: der Inhalt wird unverändert angezeigt. */
@Composable
fun NoSystemOverscroll(content: @Composable () -> Unit) {
    // Only invokes content, so the wrapper adds no layout or modifiers.
    content()
}
