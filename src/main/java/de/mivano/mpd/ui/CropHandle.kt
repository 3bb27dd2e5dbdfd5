package de.mivano.mpd.ui

/** Griff des Crop-Rahmens: eine der vier Ecken, Verschieben oder keiner. */
internal enum class CropHandle { TL, TR, BL, BR, MOVE, NONE }
