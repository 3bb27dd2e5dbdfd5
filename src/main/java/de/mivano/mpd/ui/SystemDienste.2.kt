package de.mivano.mpd.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Zugriff auf die [SystemDienste]. Muss über [androidx.compose.runtime.CompositionLocalProvider]
 * bereitgestellt sein.
 */
val LocalSystemDienste: ProvidableCompositionLocal<SystemDienste> = staticCompositionLocalOf<SystemDienste> {
    // Runs only when no provider is found, so reading it outside a CompositionLocalProvider throws
    // instead of returning a default.
    error("LocalSystemDienste nicht bereitgestellt")
}
