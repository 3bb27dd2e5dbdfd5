/*
 * Draws the back arrow centred in a fixed 48 dp round touch target, so the tappable area stays the
 * same whatever icon size is passed; the tint defaults to the theme's text colour.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.mivano.mpd.ui.theme.Mpd

/** Einheitlicher Zurück-Button: runder Klick-Bereich mit dem Zurück-Pfeil. */
@Composable
fun BackButton(
    contentDescription: String,
    tint: Color = Mpd.colors.text,
    size: Dp = 26.dp,
    onClick: () -> Unit,
) {
    // Clipping to the circle before clickable keeps the click feedback round.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The size scales only the icon: the default 26 dp leaves 11 dp of tappable margin on each
        // side.
        Icon(MpdIcons.arrowBack, contentDescription, Modifier.size(size), tint)
    }
}
