package de.mivano.mpd.ui

import androidx.compose.ui.geometry.Rect

/** Kachel beim Ziehen: Rechteck + ob sie waagerecht ausgerichtet ist. */
class DragTile(val rect: Rect, val horizontal: Boolean)
