/*
 * Gets the archive ZIP URL for the base URL and passes it to the system services to save as a
 * file. It then clears busy.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel

/** Speichert das Trails-Archiv als mpd-trails-archiv.zip. */
internal suspend fun downloadTrailsArchive(dienste: SystemDienste, vm: AppViewModel, busy: MutableState<Boolean>) {
    val link = vm.api.trailsArchiveZipUrl(vm.baseUrl)
    dienste.speichereDownload(vm, link, "mpd-trails-archiv.zip", "application/zip")
    busy.value = false
}
