/*
 * Pairs a decoded AlbumContent with the raw JSON object it came from.
 */
package de.mivano.mpd.api

import kotlinx.serialization.json.JsonObject

data class AlbumEnvelope(
    val content: AlbumContent,
    val raw: JsonObject
)
