package de.mivano.mpd.ui

/** Beschriftung nach Jahr; Funktionsreferenz auf [yearLabel]. */
internal object TimelineYearLabelFn : (String) -> String by ::yearLabel
