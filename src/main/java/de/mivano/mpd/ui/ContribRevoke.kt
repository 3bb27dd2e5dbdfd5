package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.data.SettingsStore

/**
 * Widerruft einen Aufgabenlink im Backend. Bei Erfolg wird das gemerkte Token des Links
 * vergessen, bei einem Fehler eine Meldung gezeigt. Danach wird [reloadTick] erhöht, damit
 * die Liste neu lädt.
 */
internal suspend fun revokeContrib(vm: AppViewModel, hash: String, reloadTick: MutableState<Int>) {
    // Yielding the hash lets the success branch forget the token of exactly the revoked link.
    val result = runCatching { vm.api.contribRevoke(vm.baseUrl, hash); hash }
    result.onSuccess { vm.linkTokens.forget(SettingsStore.LinkArt.CONTRIB, it) }
    result.onFailure { vm.meldung(shareErrorText(it)) }
    // This runs after success and failure alike, so the list always reloads.
    reloadTick.value += 1
}
