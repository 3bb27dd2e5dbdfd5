package de.mivano.mpd.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Rect
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.PhotoEditParams

/**
 * Plattform-Dienste (Teilen, Speichern, Zwischenablage, Geraetename).
 */
interface SystemDienste {
    val versionName: String
    /** Laufzeit direkt im Browser? */
    val webIdiom: Boolean
        get() = false
    val geraeteName: String
    fun toggleSprache()
    /**
     * Feedback text goes to the meldung callback, so the caller decides how it is shown.
     */
    fun kopiere(label: String, wert: String, meldung: (String) -> Unit)
    fun teileText(text: String, meldung: (String) -> Unit)
    suspend fun speichereDownload(vm: AppViewModel, url: String, filename: String, mime: String)
    /** true, wenn die Plattform Fotos direkt teilen kann. */
    val kannFotosTeilen: Boolean get() = false
    /** Teilt die ausgewaehlten Fotos. Standard: no-op. */
    fun teileAuswahl(vm: AppViewModel) {}
    /** Teilt ein einzelnes Foto. Standard: no-op. */
    fun teileFoto(vm: AppViewModel, photo: Photo) {}
    /** Fuehrt die Bearbeitungs-Parameter direkt lokal aus. Standard: meldet einen Fehler
     *  ueber [onError]. */
    fun bearbeiteLokal(vm: AppViewModel, photo: Photo, params: PhotoEditParams, onError: (String) -> Unit) {
        // Reports through onError instead of throwing, so callers treat an unsupported platform
        // like any failed edit.
        onError("Lokales Bearbeiten gibt es nur auf dem Geraet.")
    }
    /** Speichert Drehung, Spiegelung, Begradigung, Farbregler und Zuschnitt eines Fotos;
     *  wirft bei einem Fehler. */
    suspend fun saveEditedPhoto(
        vm: AppViewModel, photo: Photo, rotation: Int, flipH: Boolean, flipV: Boolean, straighten: Float,
        brightness: Float, contrast: Float, saturation: Float, crop: Rect?,
    )
}

/**
 * Zugriff auf die [SystemDienste]. Muss über [androidx.compose.runtime.CompositionLocalProvider]
 * bereitgestellt sein.
 */
val LocalSystemDienste: ProvidableCompositionLocal<SystemDienste> = staticCompositionLocalOf<SystemDienste> {
    // Runs only when no provider is found, so reading it outside a CompositionLocalProvider throws
    // instead of returning a default.
    error("LocalSystemDienste nicht bereitgestellt")
}
