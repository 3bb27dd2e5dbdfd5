package de.mivano.mpd

/** Das im PDF-Betrachter geöffnete Dokument. */
data class OpenPdf(val title: String, val url: String)
