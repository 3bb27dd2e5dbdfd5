package de.mivano.mpd.data

/** Ordner mit Anzahl der Einträge und optionaler Vorschau. */
data class LocalFolder(val name: String, val count: Int, val preview: String?)
