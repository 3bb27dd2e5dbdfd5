/*
 * Keeps at most one pending setup link as app-wide observable Compose state; null means none.
 */
package de.mivano.mpd

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Ausstehender Setup-Link (null = keiner). */
object PendingSetupUrl {
    var value: MutableState<String?> = mutableStateOf<String?>(null)
}
