/*
 * Resolves the desktop folder for cached map tiles from environment variables.
 */
package de.mivano.mpd.ui.karte

import coil3.PlatformContext
import java.io.File

// Pfad: $XDG_CACHE_HOME/mpd/tiles, sonst %LOCALAPPDATA%\mpd\tiles, sonst ~/.cache/mpd/tiles.
fun kachelCacheOrdner(context: PlatformContext): File
{
    // Blank values count as unset and fall through to the next choice.
    val basis = (System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }?.let { File(it) })
        ?: (System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { File(it) })
    ?: File(System.getProperty("user.home"), ".cache")
    return File(File(basis, "mpd"), "tiles")
}
