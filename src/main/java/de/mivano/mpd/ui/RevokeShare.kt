package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ShareEntry
import de.mivano.mpd.data.SettingsStore

/** Widerruft einen Freigabe-Link ueber das Backend und reiht ihn aus dem Verknuepfungs-
 *  Token-Cache aus. Die Erfolgsmeldung uebergibt der Aufrufer. */
suspend fun revokeShare(
    vm: AppViewModel,
    entry: ShareEntry,
    revokedToast: String,
    revoking: MutableState<String?>,
    reloadTick: MutableState<Int>,
) {
    runCatching { vm.api.shareRevoke(vm.baseUrl, entry.tokenHash) }
        .onSuccess {
            // The cached token is dropped only after the backend confirms the revoke.
            vm.linkTokens.forget(SettingsStore.LinkArt.SHARE, entry.tokenHash)
            vm.meldung(revokedToast, true)
        }
        .onFailure { vm.meldung(shareErrorText(it)) }
    // Runs after both success and failure, so the pending marker always clears and the list
    // reloads either way.
    revoking.value = null
    reloadTick.value = reloadTick.value + 1
}
