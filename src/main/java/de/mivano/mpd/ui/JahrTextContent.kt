package de.mivano.mpd.ui

import androidx.compose.runtime.Composable

/**
 * Innerer Inhalt einer Memories-Jahresbox: zeigt den übergebenen Jahrestext an.
 */
@Composable
fun JahrTextContent(
    jahrText: @Composable () -> Unit,
) {
    // Only invokes the slot; layout and styling come entirely from the caller.
    jahrText()
}
