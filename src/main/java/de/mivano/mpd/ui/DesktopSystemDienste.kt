/*
 * Implements the desktop SystemDienste with AWT and local files: copied and shared text goes to
 * the system clipboard, and downloads go to the user's Downloads folder. Photo edits are packed
 * into PhotoEditParams and applied either locally or through the server API. The language choice
 * is stored in SettingsStore and applied as the default Locale both at construction and on each
 * toggle. It is also mirrored in a Compose state so the UI redraws.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.CropBox
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.PhotoEditParams
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_copied_x
import de.mivano.mpd.shared.res.share_link_chooser_title
import de.mivano.mpd.shared.res.trails_dl_saved
import de.mivano.mpd.shared.res.trails_dl_started
import de.mivano.mpd.state.Texte
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Systemdienste der Desktop-(JVM-)Plattform: der Sprachumschalter haelt
 * die Wahl in [SettingsStore] fest.
 */
internal class DesktopSystemDienste(private val settings: SettingsStore) : SystemDienste {

    // Die gespeicherte Wahl gilt ab dem Start wieder als Standard-Locale (wie in toggleSprache).
    init { settings.appLanguage?.let { Locale.setDefault(Locale(it)) } }

    /** Die gewählte Sprache als Compose-Zustand: Main zeichnet nach einem Wechsel alles neu. */
    var sprache by mutableStateOf(Locale.getDefault().language)
        /**
         * Only toggleSprache changes it.
         */
        private set

    override val webIdiom: Boolean = true

    private fun inDieZwischenablage(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    override fun kopiere(label: String, wert: String, meldung: (String) -> Unit) {
        inDieZwischenablage(wert)
        meldung(Texte.t(Res.string.common_copied_x, label))
    }

    /**
     * Sharing also just copies; the confirmation uses the share chooser title as its label.
     */
    override fun teileText(text: String, meldung: (String) -> Unit) {
        inDieZwischenablage(text)
        meldung(Texte.t(Res.string.common_copied_x, Texte.t(Res.string.share_link_chooser_title)))
    }

    override fun teileFoto(vm: AppViewModel, photo: Photo) {
        vm.meldung("Weitergeben an andere Programme gibt es am Desktop noch nicht.", true)
    }

    /**
     * Rotation -90 becomes ((-90 % 360) + 360) % 360 = 270, and a slider value of 12.6 becomes 13.
     */
    override suspend fun saveEditedPhoto(
        vm: AppViewModel, photo: Photo, rotation: Int, flipH: Boolean, flipV: Boolean, straighten: Float,
        brightness: Float, contrast: Float, saturation: Float, crop: Rect?,
    ) {
        // Drehung auf 0..359, Regler gerundet, Zuschnitt als Ursprung plus Größe (wie PhotoEditor.save).
        val params = PhotoEditParams(((rotation % 360) + 360) % 360, flipH, flipV, straighten,
            brightness.roundToInt(), contrast.roundToInt(), saturation.roundToInt(),
            crop?.let { r -> CropBox(r.left, r.top, r.right - r.left, r.bottom - r.top) })
        // Local photos are edited by bearbeiteLokal, whose error callback turns its argument into
        // an IllegalStateException that reaches the caller.
        if (photo.isLocal) return bearbeiteLokal(vm, photo, params) { throw IllegalStateException(it) }
        vm.api.editPhoto(vm.baseUrl, photo.space, photo.album, photo.file, params)
        // Runs only after the server edit returned without throwing.
        vm.bumpEditVersion(photo.file)
    }

    override suspend fun speichereDownload(vm: AppViewModel, url: String, filename: String, mime: String) {
        vm.meldung(Texte.t(Res.string.trails_dl_started, filename), true)
        try {
            // Both paths are canonical, so a name such as "../x" resolves outside Downloads and is
            // rejected. A name that resolves to the folder itself, such as ".", is rejected as
            // well.
            val ziel = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }.canonicalFile
            val datei = File(ziel, filename).canonicalFile
            if (datei == ziel || !datei.toPath().startsWith(ziel.toPath())) {
                throw IllegalArgumentException("Ungültiger Dateiname: $filename")
            }
            vm.api.downloadStream(url, FileOutputStream(datei))
            vm.meldung(Texte.t(Res.string.trails_dl_saved, datei.absolutePath))
        } catch (e: Exception) {
            // Every failure, including a rejected filename, ends here as a message and is not
            // rethrown.
            vm.meldung("Download fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * The first non-blank source wins, checked in this order.
     */
    override val geraeteName: String = run {
        // Rechnername aus Umgebungsvariablen, sonst Hostname, sonst ein allgemeiner Fallback.
        System.getenv("HOSTNAME")?.takeIf { it.isNotBlank() }
            ?: System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?: "desktop"
    }

    // versionName shown as "<version>" or "<version> (Build <N>)".
    override val versionName: String = run {
        // With the app version "1.2" and build "7" this yields "1.2 (Build 7)"; without the app
        // version it yields "dev".
        val version = System.getProperty("jpackage.app-version") ?: "dev"
        val build = System.getProperty("mpd.desktopBuild")
        if (build.isNullOrBlank()) version else "$version (Build $build)"
    }

    /**
     * Any stored or default language other than "de", such as "fr", switches to "de". sprache is
     * set last, so the redraw it triggers already sees the new default Locale.
     */
    override fun toggleSprache() {
        // Wahl speichern und sofort als Standard-Locale setzen.
        val aktuelle = settings.appLanguage ?: Locale.getDefault().language
        val neu = if (aktuelle == "de") "en" else "de"
        settings.appLanguage = neu
        Locale.setDefault(Locale(neu))
        sprache = neu
    }
}
