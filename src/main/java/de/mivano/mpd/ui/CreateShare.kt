package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.data.SettingsStore

/** Legt einen Freigabe-Link ueber das Backend an und meldet das Resultat ueber die
 *  uebergebenen Felder zurueck. Der neue Token landet im Verknuepfungs-Cache. */
suspend fun createShare(
    vm: AppViewModel,
    space: String,
    album: String,
    file: String?,
    expiryDays: MutableState<Int?>,
    freshToken: MutableState<String?>,
    freshUrl: MutableState<String?>,
    reloadTick: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    runCatching { vm.api.shareCreate(vm.baseUrl, space, album, file, expiryDays.value) }
        .onSuccess { created ->
            freshToken.value = created.token
            // The link is built on publicBaseUrl, not the API baseUrl used for the request.
            freshUrl.value = "${vm.publicBaseUrl}/share/${created.token}"
            vm.linkTokens.store(SettingsStore.LinkArt.SHARE, created.token)
            // Reloads only on success, unlike revokeShare, which reloads after failures too.
            reloadTick.value = reloadTick.value + 1
        }
        .onFailure { vm.meldung(shareErrorText(it)) }
    // Cleared after both success and failure, so the form never stays locked.
    busy.value = false
}
