package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TrailDeviceCreated

/** Legt das Gerät an; Erfolg geht an onCreated, ein Fehler wird im Dialog angezeigt. */
internal suspend fun addDeviceDialogCreate(vm: AppViewModel, deviceId: MutableState<String>, name: MutableState<String>, onCreated: (TrailDeviceCreated) -> Unit, error: MutableState<String>, busy: MutableState<Boolean>) {
    runCatching { vm.api.trailsCreateDevice(vm.baseUrl, deviceId.value, name.value) }
        .onSuccess { created -> onCreated(created) }
        .onFailure { e -> error.value = trailsErrorText(e) }
    // Runs after success and failure alike, since runCatching keeps the exception from escaping;
    // onCreated fires before busy clears.
    busy.value = false
}
