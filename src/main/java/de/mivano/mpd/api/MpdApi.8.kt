package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Request

/**
 * Each call runs inside withContext(Dispatchers.IO), so the blocking HTTP work stays off the
 * caller's thread. baseUrl is passed on every call rather than stored.
 */
class MpdApi {

    /**
     * User settings go through PUT on settings/me, while app settings use POST on settings. Both
     * decode the settings the server sends back.
     */
    suspend fun updateUserSettings(baseUrl: String, body: JsonObject): UserSettingsData =
        withContext(Dispatchers.IO) {
            decode(
                UserSettingsData.serializer(),
                put(api(baseUrl, arrayOf("settings", "me")), jsonBody(body)),
            )
        }

    suspend fun appSettings(baseUrl: String): AppSettingsData =
        withContext(Dispatchers.IO) {
            decode(AppSettingsData.serializer(), get(api(baseUrl, arrayOf("settings"))))
        }

    suspend fun updateAppSettings(baseUrl: String, updates: JsonObject): AppSettingsData =
        withContext(Dispatchers.IO) {
            decode(
                AppSettingsData.serializer(),
                post(api(baseUrl, arrayOf("settings")), jsonBody(updates)),
            )
        }

    suspend fun notifyPull(
        baseUrl: String,
        deviceId: String,
        since: Long? = null,
        wait: Int = 0,
    ): NotifyPullResponse =
        withContext(Dispatchers.IO) {
            // Only a positive wait adds a wait value and switches to patientClient. Zero or a
            // negative wait means an immediate pull on the normal client.
            val url = api(
                baseUrl,
                arrayOf("notify", "pull"),
                mapOf(
                    "device_id" to deviceId,
                    "since" to since?.toString(),
                    "wait" to wait.takeIf { it > 0 }?.toString(),
                ),
            )
            // Long polling needs the client with the longer timeouts
            val http = if (wait > 0) patientClient else client
            decode(NotifyPullResponse.serializer(), get(url, http))
        }

    suspend fun notifyAck(baseUrl: String, deviceId: String, lastId: Long) {
        withContext(Dispatchers.IO) {
            val body = jsonBody(
                buildJsonObject {
                    put("device_id", JsonPrimitive(deviceId))
                    put("last_id", JsonPrimitive(lastId))
                },
            )
            post(api(baseUrl, arrayOf("notify", "ack")), body)
        }
    }

    suspend fun memories(
        baseUrl: String,
        date: String? = null,
        limit: Int? = null,
    ): MemoriesResponse =
        withContext(Dispatchers.IO) {
            val url = api(
                baseUrl,
                arrayOf("memories"),
                mapOf(
                    "date" to date,
                    "limit" to limit?.toString(),
                ),
            )
            // Unlike the other plain GETs, memories always uses patientClient.
            decode(MemoriesResponse.serializer(), get(url, patientClient))
        }

    suspend fun search(
        baseUrl: String,
        q: String,
        space: String = "all",
        limit: Int = 50,
    ): SearchResponse? =
        withContext(Dispatchers.IO) {
            val url = api(
                baseUrl,
                arrayOf("search"),
                mapOf(
                    "q" to q,
                    "space" to space,
                    "limit" to limit.toString(),
                ),
            )
            // A 202 yields null instead of decoding the body, so callers must not read null as an
            // empty result.
            val (code, text) = runWithCode(Request.Builder().url(url).build())
            // 202 Accepted: no result available yet
            if (code == 202) null else decode(SearchResponse.serializer(), text)
        }

    suspend fun stats(baseUrl: String, space: String = "both"): StatsResponse? =
        withContext(Dispatchers.IO) {
            val url = api(baseUrl, arrayOf("stats"), mapOf("space" to space))
            // As in search, a 202 returns null and the body is not decoded.
            val (code, text) = runWithCode(Request.Builder().url(url).build())
            // 202 Accepted: no result available yet
            if (code == 202) null else decode(StatsResponse.serializer(), text)
        }
}
