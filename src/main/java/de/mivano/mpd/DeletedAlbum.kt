package de.mivano.mpd

/** Ein gelöschtes Album, solange sein Löschen noch rückgängig gemacht werden kann. */
data class DeletedAlbum(val space: String, val name: String, val title: String, val backup: String)
