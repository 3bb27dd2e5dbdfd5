package de.mivano.mpd.api

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonObject

@StabilityInferred(parameters = 0)
class MpdApi {

    /**
     * Unknown keys in server responses are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Speichert Datum, GPS und ggf. einen neuen Dateistamm über den
     * `exif`-Endpunkt des Fotos und liefert den neuen Dateinamen
     * (`renamed`), sonst null.
     */
    suspend fun saveExif(
        baseUrl: String, space: String, album: String, file: String,
        datetime: String?, lat: Double?, lon: Double?, alt: Double?,
        newStem: String?,
    ): String? = withContext(Dispatchers.IO) {
        // Null arguments leave their keys out, so only the given fields are sent; with all of them
        // null the body is {}.
        val body = buildJsonObject {
            if (datetime != null) put("datetime", JsonPrimitive(datetime))
            // GPS is sent only when both lat and lon are present; an altitude without them is
            // dropped.
            if (lat != null && lon != null) putJsonObject("gps") {
                put("lat", JsonPrimitive(lat))
                put("lon", JsonPrimitive(lon))
                if (alt != null) put("alt", JsonPrimitive(alt))
            }
            if (newStem != null) put("new_stem", JsonPrimitive(newStem))
        }
        val resp = post(photoUrl(baseUrl, space, album, file, "exif"), jsonBody(body))
        val data = json.parseToJsonElement(resp).jsonObject
        // "renamed" may come back as JSON false, a string or null; contentOrNull turns false into
        // "false", so that and an empty name both yield null.
        data["renamed"]?.jsonPrimitive?.contentOrNull?.takeIf { it != "false" && it.isNotEmpty() }
    }

    /** Setzt die Bearbeitung des Fotos zurück (DELETE auf den `edit`-Endpunkt). */
    suspend fun resetPhoto(baseUrl: String, space: String, album: String, file: String) {
        // Runs the request on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            delete(photoUrl(baseUrl, space, album, file, "edit"))
        }
    }

    /**
     * Die Gesamtzahl der nicht referenzierten Einträge in `durchlauf` und `album`
     * des Bereichs ([TimelineResponse.total]; abgefragt wird nur eine Seite mit `limit=1`).
     */
    suspend fun durchlaufTotal(baseUrl: String, space: String): Int = withContext(Dispatchers.IO) {
        decode(
            TimelineResponse.serializer(),
            get(
                api(
                    baseUrl, arrayOf("timeline"),
                    mapOf(
                        "space" to space,
                        "referenced" to "false",
                        "folder" to "durchlauf,album",
                        "limit" to "1",
                    ),
                ),
            ),
        ).total
    }

    /** Eine Seite der Timeline ab [cursor]. */
    suspend fun timeline(baseUrl: String, cursor: String?, limit: Int = 200): TimelineResponse =
        withContext(Dispatchers.IO) {
            decode(
                TimelineResponse.serializer(),
                get(api(baseUrl, arrayOf("timeline"), mapOf("limit" to limit.toString(), "cursor" to cursor))),
            )
        }

    /**
     * Same as unassignedFiles with kind "photos", which requests the path "unassigned-photos".
     */
    suspend fun unassignedMedia(baseUrl: String, space: String, album: String): List<UnassignedFile> =
        unassignedFiles(baseUrl, space, album, "photos")

    /** Die keinem Eintrag zugeordneten Dateien der Art [kind] eines Albums. */
    suspend fun unassignedFiles(baseUrl: String, space: String, album: String, kind: String): List<UnassignedFile> =
        withContext(Dispatchers.IO) {
            decode(
                UnassignedResponse.serializer(),
                get(api(baseUrl, arrayOf("album", space, album, "unassigned-$kind"))),
            ).unassigned
        }

    suspend fun tours(baseUrl: String): List<TourListEntry> = withContext(Dispatchers.IO) {
        decode(ToursResponse.serializer(), get(api(baseUrl, arrayOf("tours")))).tours
    }

    suspend fun gpxFiles(baseUrl: String, space: String, album: String): List<String> =
        withContext(Dispatchers.IO) {
            decode(GpxFilesResponse.serializer(), get(api(baseUrl, arrayOf("gpx-files", space, album)))).files
        }
}
