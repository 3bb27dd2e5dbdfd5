package de.mivano.mpd.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

/** Breites Fenster (ab 600 dp), in dem Bildschirme die großzügigere Anordnung wählen. */
@Composable
fun istTablet(): Boolean = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() } >= 600.dp
