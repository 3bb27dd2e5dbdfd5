package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MpdApi {

    /**
     * Unknown response fields are skipped, so extra server keys don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ------------------------------------------------------------------
    // Trails
    // ------------------------------------------------------------------

    /** Ruft "derive" auf, mit Datum und Zeitzonen-Offset, falls ein Datum gesetzt ist. */
    suspend fun trailsDerive(
        baseUrl: String,
        date: String? = null,
        tzMinutes: Int = 0,
    ): TrailDeriveResponse = withContext(Dispatchers.IO) {
        // Without a date no "tz" is sent either, so tzMinutes is then ignored.
        val params = if (date != null) mapOf("date" to date, "tz" to tzMinutes.toString())
                     else emptyMap()
        val url = trailsUrl(baseUrl, arrayOf("derive"), params)
        decode(TrailDeriveResponse.serializer(), post(url, http = getLongRunClient()))
    }

    /** Liefert alle Trails-Devices. */
    suspend fun trailsDevices(baseUrl: String): List<TrailDevice> = withContext(Dispatchers.IO) {
        val text = get(trailsUrl(baseUrl, arrayOf("devices")))
        decode(TrailDevicesResponse.serializer(), text).devices
    }

    /** Legt ein neues Trails-Device an. */
    suspend fun trailsCreateDevice(
        baseUrl: String,
        deviceId: String,
        name: String,
    ): TrailDeviceCreated = withContext(Dispatchers.IO) {
        val body = jsonBody(buildJsonObject {
            put("device_id", JsonPrimitive(deviceId))
            put("name", JsonPrimitive(name))
        })
        val text = post(trailsUrl(baseUrl, arrayOf("devices")), body)
        decode(TrailDeviceCreated.serializer(), text)
    }

    /** Löscht ein Trails-Device. */
    suspend fun trailsDeleteDevice(baseUrl: String, deviceId: String): Unit = withContext(Dispatchers.IO) {
        delete(trailsUrl(baseUrl, arrayOf("devices", deviceId)))
    }

    /** Listet alle Trails-Quellen. */
    suspend fun trailsSources(baseUrl: String): List<TrailSource> = withContext(Dispatchers.IO) {
        val text = get(trailsUrl(baseUrl, arrayOf("sources")))
        decode(TrailSourcesResponse.serializer(), text).sources
    }

    /**
     * Löscht die Daten einer Quelle.
     * Nur wenn from und to beide gesetzt sind, wird auf diesen Zeitraum begrenzt.
     */
    suspend fun trailsDeleteSource(
        baseUrl: String,
        source: String,
        from: Long? = null,
        to: Long? = null,
    ): Unit = withContext(Dispatchers.IO) {
        val body = jsonBody(buildJsonObject {
            put("source", JsonPrimitive(source))
            // "confirm" repeats the source name, so the same value is sent in both fields.
            put("confirm", JsonPrimitive(source))
            // The range goes out only when both bounds are set. A single bound is dropped and the
            // request covers the whole source.
            if (from != null && to != null) {
                put("from", JsonPrimitive(from))
                put("to", JsonPrimitive(to))
            }
        })
        // Like derive and export, this uses getLongRunClient rather than the default client.
        post(trailsUrl(baseUrl, arrayOf("sources", "delete")), body, getLongRunClient())
    }

    /** Liefert den Archiv-Status. */
    suspend fun trailsArchive(baseUrl: String): TrailArchiveResponse = withContext(Dispatchers.IO) {
        decode(TrailArchiveResponse.serializer(),
            get(trailsUrl(baseUrl, arrayOf("archive"))))
    }

    /**
     * Stößt den Export an und liefert den Wert von "count" aus der Antwort (0, wenn er fehlt).
     */
    suspend fun trailsRebuildArchive(baseUrl: String, all: Boolean = true): Int =
        withContext(Dispatchers.IO) {
            val url = trailsUrl(baseUrl, arrayOf("export"),
                mapOf("all" to if (all) "1" else "0"))
            val text = post(url, http = getLongRunClient())
            // Reads "count" as primitive text, so both 5 and "5" give 5. A missing key, a
            // non-numeric value or a non-integer like 5.0 yields 0, not an error.
            val started = json.parseToJsonElement(text).jsonObject["count"]
                ?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            started
        }

}
