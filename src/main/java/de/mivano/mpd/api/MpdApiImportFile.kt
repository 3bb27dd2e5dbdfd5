package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonPrimitive

/**
 * Copy an existing file across albums (or spaces) server-side.
 */
internal suspend fun MpdApi.importFile(
    fromSpace: String,
    fromAlbum: String,
    filename: String,
    baseUrl: String,
    targetSpace: String,
    targetAlbum: String,
): ImportResult = withContext(Dispatchers.IO) {
    // Only the source goes in the body; the target space and album are path segments of the URL.
    val body: JsonObject = buildJsonObject {
        put("from_space", JsonPrimitive(fromSpace))
        put("from_album", JsonPrimitive(fromAlbum))
        put("filename", JsonPrimitive(filename))
    }
    // Any failure (request or an empty / non-object body) yields a result
    // with default values instead of an exception.
    val raw = runCatching {
        json.parseToJsonElement(
            post(api(baseUrl, "album", targetSpace, targetAlbum, "import-file"), jsonBody(body))
        ).jsonObject
    }.getOrNull()
    // Missing or non-boolean flags read as false and missing strings stay null, which is also what
    // a failed request yields.
    ImportResult(
        duplicate = raw?.get("duplicate")?.jsonPrimitive?.booleanOrNull ?: false,
        renamedFrom = raw?.get("renamed_from")?.jsonPrimitive?.contentOrNull,
        filename = raw?.get("filename")?.jsonPrimitive?.contentOrNull,
        adopted = raw?.get("adopted")?.jsonPrimitive?.booleanOrNull ?: false,
    )
}
