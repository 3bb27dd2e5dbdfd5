package de.mivano.mpd.ui

import androidx.compose.runtime.Composable

/** Breites Fenster (ab 600 dp), in dem Bildschirme die großzügigere Anordnung wählen. */
@Composable
fun istTablet(): Boolean = fensterBreiteDp() >= 600
