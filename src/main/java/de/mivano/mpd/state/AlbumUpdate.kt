package de.mivano.mpd.state

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Berechnete Felder, die nicht zurückgeschickt werden. */
private val computedFields = setOf("thumbnails", "original", "document_url", "error", "source_missing")

/** Baut den Update-Body aus meta und den Elementen, ohne berechnete Felder. */
fun updateBody(meta: JsonObject, elements: List<JsonObject>): JsonObject = buildJsonObject {
    put("meta", meta)
    // Computed fields are removed from every element before sending; meta goes through unchanged.
    put("elements", JsonArray(elements.map { el ->
        JsonObject(el.filterKeys { it !in computedFields })
    }))
}

/** Liest meta.modified als String. */
fun modifiedOf(raw: JsonObject): String? = raw["meta"]?.jsonObject?.get("modified")?.jsonPrimitive?.contentOrNull
