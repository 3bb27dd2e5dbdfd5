package de.mivano.mpd

import de.mivano.mpd.data.DesktopAblage
import de.mivano.mpd.data.SettingsStore
import java.io.File

class DesktopPlattform : Plattform {
    override val settings = SettingsStore(DesktopAblage())

    /**
     * Cachespeicher (`$XDG_CACHE_HOME/mpd`, sonst `%LOCALAPPDATA%/mpd`, sonst
     * `~/.cache/mpd`); der Ordner wird beim ersten Zugriff angelegt.
     */
    override val cacheOrdner: File by lazy {
        // Fallback-Kette: XDG_CACHE_HOME, dann LOCALAPPDATA (Windows), sonst ~/.cache.
        val basis = System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(System.getProperty("user.home"), ".cache")
        // Because of lazy, this runs once per instance. The mkdirs result is ignored, so the same
        // File is returned even if the folder could not be created.
        File(basis, "mpd").apply { mkdirs() }
    }
}
