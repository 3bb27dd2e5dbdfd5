package de.mivano.mpd.desktop

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import cafe.adriel.voyager.navigator.Navigator
import java.io.File

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "MPD",
    ) {
        Navigator(
            screen = SearchScreen(
                serverName = "MPD-Server",
                cacheRoot = cacheOrdner(),
            )
        )
    }
}

/**
 * Plattformabhängigen Cache-Ordner ermitteln.
 * - Linux/macOS: $XDG_CACHE_HOME/mpd oder ~/.cache/mpd
 * - Windows: %LOCALAPPDATA%\mpd
 */
private fun cacheOrdner(): File {
    // Blank environment variables count as unset and fall through to the next case.
    val base: File = when {
        // 1) XDG_CACHE_HOME hat auf allen Plattformen Vorrang
        System.getenv("XDG_CACHE_HOME")?.isNotBlank() == true ->
            File(System.getenv("XDG_CACHE_HOME"))

        // 2) Windows
        System.getenv("LOCALAPPDATA")?.isNotBlank() == true ->
            File(System.getenv("LOCALAPPDATA"))


        // 3) POSIX-Fallback (Linux/macOS)
        else -> File(System.getProperty("user.home"), ".cache")
    }
    // mkdirs also creates missing parent folders and leaves an existing folder unchanged, so this
    // runs the same on every start.
    return File(base, "mpd").apply { mkdirs() }
}
