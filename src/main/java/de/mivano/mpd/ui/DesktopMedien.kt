/*
 * Downloads a media URL into the platform cache's media folder and opens the file with the
 * desktop's default application, reporting progress and failures as view-model messages.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel
import java.awt.Desktop
import java.io.File

/**
 * Medien-Abspielen: Audio/Video wird auf dem Desktop in den im System
 * zugeordneten Player gestartet.
 */
object DesktopMedien {

    suspend fun abspielen(vm: AppViewModel, url: String) {
        // For ".../clip.mp4" this gives "mp4" and the suffix ".mp4"; a last path segment without a
        // dot gives no suffix.
        val ext = url.substringAfterLast('/').substringAfterLast('.', "").take(5)
        val suffix = ext.takeIf { it.isNotBlank() && it.all { c -> c.isLetterOrDigit() } }?.let { ".$it" } ?: ""
        vm.meldung("Wird geladen und im Systemplayer geöffnet …", true)
        try {
            val datei = vm.api.downloadToCache(File(vm.plattform.cacheOrdner, "media"), url, suffix)
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(datei)
            else vm.meldung("Kein Systemplayer gefunden: ${datei.absolutePath}")
        } catch (e: Exception) {
            vm.meldung("Abspielen fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
