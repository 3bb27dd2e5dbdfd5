package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl

class MpdApi {
    val json: Json = Json { ignoreUnknownKeys = true }

    /** Baut die URL photo/{space}/{album}/{file}/{tail...}. */
    private fun photoUrl(baseUrl: String, space: String, album: String, file: String, vararg tail: String): HttpUrl =
        api(baseUrl, arrayOf("photo", space, album, file, *tail))

    suspend fun companionStatus(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Any failure, including network errors or non-object responses, reads as disabled instead
        // of throwing.
        runCatching {
            json.parseToJsonElement(get(api(baseUrl, arrayOf("companion", "status"))))
                .jsonObject["enabled"]?.jsonPrimitive?.booleanOrNull
                ?: false
        }.getOrDefault(false)
    }

    /** Vorschläge für den Companion: POST /companion/suggest {"text":...} → {"suggestions":[{text}]}. */
    suspend fun companionSuggest(baseUrl: String, text: String): List<String> =
        withContext(Dispatchers.IO) {
            val body = JsonObject(mapOf("text" to JsonPrimitive(text))).jsonBody()
            // Errors propagate here; blank or missing suggestion texts are dropped.
            json.parseToJsonElement(post(api(baseUrl, arrayOf("companion", "suggest")), body))
                .jsonObject["suggestions"]?.jsonArray
                ?.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                ?: emptyList()
        }

    suspend fun exif(baseUrl: String, space: String, album: String, file: String): ExifData =
        withContext(Dispatchers.IO) {
            decode(ExifData.serializer(), get(photoUrl(baseUrl, space, album, file, "exif")))
        }

    suspend fun editPhoto(baseUrl: String, space: String, album: String, file: String, params: PhotoEditParams): String? =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(PhotoEditParams.serializer(), params).jsonBody()
            val text = post(photoUrl(baseUrl, space, album, file, "edit"), body)
            // Only parsing is guarded: errors from post still propagate, while an unparseable
            // reply or missing "backup" gives null.
            runCatching { json.parseToJsonElement(text).jsonObject["backup"]?.jsonPrimitive?.content }.getOrNull()
        }

    /** Vorschau des finalen Namens: liefert `final_name` (sonst den alten Dateinamen) und ob eine Kollision besteht. */
    suspend fun renamePreview(baseUrl: String, space: String, album: String, file: String, newStem: String): Pair<String, Boolean> =
        withContext(Dispatchers.IO) {
            // JsonPrimitive's string form is quoted and escaped, so quotes or backslashes in
            // newStem cannot break this JSON body.
            val body = "{\"new_stem\":${JsonPrimitive(newStem)}}".jsonBody()
            val obj = json.parseToJsonElement(post(photoUrl(baseUrl, space, album, file, "rename", "preview"), body)).jsonObject
            // Without final_name the current file name is reported unchanged.
            val final = obj["final_name"]?.jsonPrimitive?.content ?: file
            // Counts only when the value reads exactly "true"; a missing key means no collision.
            val collision = obj["collision"]?.jsonPrimitive?.content == "true"
            Pair(final, collision)
        }

    suspend fun renamePhoto(baseUrl: String, space: String, album: String, file: String, newStem: String): String? =
        withContext(Dispatchers.IO) {
            // Same escaping as the preview: the stem is embedded as a quoted JSON string.
            val body = "{\"new_stem\":${JsonPrimitive(newStem)}}".jsonBody()
            val obj = json.parseToJsonElement(post(photoUrl(baseUrl, space, album, file, "rename"), body)).jsonObject
            val renamed = obj["renamed"]?.jsonPrimitive?.contentOrNull
            // Yields null when "renamed" is missing, JSON null, "false" or empty.
            renamed?.takeIf { it != "false" && it.isNotEmpty() }
        }
}
