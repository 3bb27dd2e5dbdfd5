package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.api.BackupEntry

// Marks the given backup as the one awaiting restore confirmation.
private class RestoreConfirmAction(private val b: BackupEntry, private val confirmRestore: MutableState<BackupEntry?>) : () -> Unit {
    override fun invoke() {
        // Only records the choice; no restore is started from here.
        confirmRestore.value = b
    }
}
