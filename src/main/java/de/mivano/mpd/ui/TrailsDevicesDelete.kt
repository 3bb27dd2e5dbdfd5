/*
 * Deletes a device through the API, shows any failure as a message, then always clears the pending
 * selection and increments the reload counter.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TrailDevice

/** Löscht das gewählte Gerät und lädt die Geräteliste neu. */
internal suspend fun deleteTrailDevice(
    vm: AppViewModel,
    device: TrailDevice,
    deleteDevice: MutableState<TrailDevice?>,
    reloadTick: MutableState<Int>,
) {
    // Catching the failure lets the reset below run whether or not the deletion succeeded.
    runCatching { vm.api.trailsDeleteDevice(vm.baseUrl, device.deviceId) }
        .onFailure { vm.meldung(trailsErrorText(it)) }
    deleteDevice.value = null
    reloadTick.value++
}
