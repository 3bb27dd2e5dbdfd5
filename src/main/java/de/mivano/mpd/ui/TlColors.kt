/*
 * Bundles six Compose colors into one immutable value that compares by content.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.graphics.Color

internal data class TlColors(
    val bg: Color,
    val cell: Color,
    val header: Color,
    val chipBg: Color,
    val chipBorder: Color,
    val marks: Color,
)
