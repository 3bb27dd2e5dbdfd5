/*
 * Exposes each color of the current Mpd theme as a composable, read-only property, so callers
 * follow the active palette without reading `Mpd.colors` themselves. It also defines three fixed
 * colors that stay the same in every theme.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import de.mivano.mpd.ui.theme.Mpd

/** Praktische Kurzformen, die die Farben des aktuellen [Mpd]-Themes lesen. */
val MpdText: Color @Composable @ReadOnlyComposable get() = Mpd.colors.text
val MpdMuted: Color @Composable @ReadOnlyComposable get() = Mpd.colors.muted
val MpdBorder: Color @Composable @ReadOnlyComposable get() = Mpd.colors.border
val MpdSurface: Color @Composable @ReadOnlyComposable get() = Mpd.colors.surface
/**
 * The header background reads the theme's `navy` entry, not a field named for headers.
 */
val MpdHeaderBg: Color @Composable @ReadOnlyComposable get() = Mpd.colors.navy
val MpdBlue: Color @Composable @ReadOnlyComposable get() = Mpd.colors.blue
val MpdBluePale: Color @Composable @ReadOnlyComposable get() = Mpd.colors.bluePale
val MpdGold: Color @Composable @ReadOnlyComposable get() = Mpd.colors.gold
val MpdGoldLt: Color @Composable @ReadOnlyComposable get() = Mpd.colors.goldLt
/**
 * Derived on every read as the current theme's gold at 10% alpha, so the tint follows theme
 * changes.
 */
val MpdGoldBg: Color @Composable @ReadOnlyComposable get() = Mpd.colors.gold.copy(alpha = 0.1f)

/** Semantische Farben, die in allen Themes gleich bleiben. */
val MpdGreen = Color(0xFF4CAF50)
/**
 * `resetPhotoAndClose` pairs this with the error message in its status.
 */
val MpdRed = Color(0xFFE05555)
val PinBlue = Color(0xFF2E75B6)
