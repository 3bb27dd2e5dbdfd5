package de.mivano.mpd

import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.Photo
import kotlinx.serialization.json.JsonObject

/** Ein geöffnetes Album: Summary, Roh-Elemente, die Elemente für die Anzeige
 *  sowie Zähler und Metadaten. `rawMeta` + `rawElements` sind die Rohdaten des Albums. */
data class OpenAlbum(
    val summary: AlbumSummary,
    val title: String,
    val elements: List<PdxElement>,          // zur Anzeige
    val photos: List<Photo>,                 // Linear-Sicht der Fotos
    val photoIndexById: Map<String, Int>,
    val showLocked: Boolean = true,          // gesperrte Elemente anzeigen
    val mediaCount: Int,
    val textCount: Int,
    val readOnly: Boolean,
    val rawMeta: JsonObject,
    val rawElements: List<JsonObject>,
    val baseModified: String? = null,        // Stand, auf dem das geöffnete Album beruht
)
