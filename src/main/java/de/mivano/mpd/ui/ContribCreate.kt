package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.data.SettingsStore

/**
 * Legt einen Aufgabenlink im Backend an. Bei Erfolg wird das Token gemerkt und die öffentliche
 * URL (Host vor den Pfad gesetzt) an [onCreated] gemeldet, bei einem Fehler der Fehlertext in
 * [error] gesetzt. Danach wird [busy] zurückgesetzt.
 */
internal suspend fun createContrib(
    vm: AppViewModel,
    space: MutableState<String>,
    folder: MutableState<String>,
    days: MutableState<Int>,
    maxFiles: MutableState<Int>,
    onCreated: (String) -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Any failure of the backend call ends up in error instead of reaching the caller.
    val result = runCatching {
        vm.api.contribCreate(
            vm.baseUrl,
            space.value,
            folder.value,
            days.value,
            maxFiles.value,
        )
    }
    result.onSuccess {
        // Das Token des neuen Links merken.
        vm.linkTokens.store(SettingsStore.LinkArt.CONTRIB, it.token)
        // The returned url is a path, joined onto publicBaseUrl rather than the API baseUrl.
        onCreated(vm.publicBaseUrl + it.url)
    }
    result.onFailure { error.value = shareErrorText(it) }
    // This runs after both outcomes, so busy never stays set.
    busy.value = false
}
