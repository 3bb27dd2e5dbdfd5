package de.mivano.mpd

import de.mivano.mpd.api.ExifData
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.data.LocalFolder
import de.mivano.mpd.data.SettingsStore
import java.io.File

/** Plattform-Hooks ohne Compose-Abhängigkeit. */
interface Plattform {
    /** Hintergrund-Dienste starten. */
    fun starteHintergrund(backupEnabled: Boolean) {}

    /** Upload *jetzt* anstoßen. No-op als Default. */
    fun kickUpload() {}

    /** Benachrichtigungs-Durchlauf *jetzt* anstoßen. No-op als Default. */
    fun kickNotify() {}

    /** Menschenlesbarer Grund für den letzten Upload-Fehler oder null. */
    fun holeUploadFehler(): String? = null

    /** Lokale Geräte-Medien lesen, ohne die in [hidden] genannten.
     *  Default: leere Liste. */
    fun scanLocalMedia(hidden: Set<String>): List<TimelineItem> = emptyList()

    /** Schlüssel aus dem Upload-Ledger. Default: leere Menge. */
    fun ledgerKeys(): Set<String> = emptySet()

    /** Medien-Ordner des Geräts. */
    fun localFolders(): List<LocalFolder> = emptyList()

    /** EXIF-Daten zur lokalen URL, null wenn nichts gefunden wird. */
    fun lokaleExif(url: String): ExifData? = null

    /** Fotos, deren Upload abgelehnt wurde. */
    fun abgelehnteUploads(): List<String> = emptyList()

    /** Ablehnungen zurücksetzen und erneut versuchen. */
    fun abgelehnteErneut() {}

    /** Die angegebenen Medien jetzt sichern. No-op als Default. */
    fun sichereJetzt(keys: List<String>) {}

    /**
     * Unlike the hooks above, this has no default, so every implementation must supply its own
     * settings store.
     */
    val settings: SettingsStore

    /** Plattform-Cache-Verzeichnis für Offline-Medien. */
    val cacheOrdner: File

    /**
     * Defaults to false, like the empty defaults of scanLocalMedia and localFolders. An
     * implementation that reads device media overrides it.
     */
    val hatGeraetefotos: Boolean get() = false
}
