/*
 * Provides a floating full-screen button for a map and a full-screen dialog that hosts a map
 * composable. The caller places VollbildKnopf inside the map's Box and, on click, shows
 * KarteVollbild with the map passed as karte. The dialog stays visible as long as the caller
 * composes it, so onClose must stop that.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_back
import de.mivano.mpd.shared.res.map_fullscreen

import org.jetbrains.compose.resources.stringResource

/**
 * Schwebender Knopf oben rechts auf der Karte:
 * oeffnet die Karte im Vollbild.
 */
@Composable
fun BoxScope.VollbildKnopf(onClick: () -> Unit) {
    // Padding comes before clip and background, so the 10dp margin stays transparent and the dark,
    // 80% opaque square is 38dp.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(10.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xCC1A1A1A))
            .clickable(onClick = onClick)
            .size(38.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The localized description lets screen readers announce the button.
        Icon(
            imageVector = MpdIcons.maximize,
            contentDescription = stringResource(Res.string.map_fullscreen),
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}

/**
 * Vollbild-Karte (Dialog): dieselbe Karten-Composable uebernimmt den ganzen
 * Bildschirm. Zurueck-Taste (Handy) und Zurueck-Knopf schliessen ihn wieder.
 */
@Composable
fun KarteVollbild(onClose: () -> Unit, karte: @Composable (Modifier) -> Unit) {
    // Turning off usePlatformDefaultWidth lets the content span the full screen. The system back
    // press also ends in onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The map is drawn first, so the back button below lies on top of it.
            karte(Modifier.fillMaxSize())
            Box(Modifier.align(Alignment.TopStart).padding(4.dp)) {
                // Calls the same onClose as dismissal, so both ways of closing behave alike.
                BackButton(stringResource(Res.string.common_back), Color.White, onClick = onClose)
            }
        }
    }
}
