package de.mivano.mpd.api

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.api_err_empty_response
import de.mivano.mpd.state.Texte
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.io.OutputStream

class MpdApi(private val client: OkHttpClient) {

    private val json = Json {
        ignoreUnknownKeys = true      // neue Felder in der API brechen uns nicht
    }

    // ── Trails: Datei-/ZIP-URLs ─────────────────────────────────────────

    fun trailsArchiveFileUrl(baseUrl: String, name: String): String =
        trailsUrl(baseUrl, "archive", name).toString()

    fun trailsArchiveZipUrl(baseUrl: String, from: String? = null, to: String? = null): String =
        trailsUrl(baseUrl, "archive.zip", query = mapOf("from" to from, "to" to to)).toString()

    fun trailsExportDayUrl(baseUrl: String, date: String, tzMinutes: Int, format: String): String =
        trailsUrl(
            baseUrl, "export",
            query = mapOf("format" to format, "date" to date, "tz" to tzMinutes.toString()),
        ).toString()

    /** Streamt Bytes einer GET-URL direkt in [sink] und schließt ihn; liefert die Anzahl Bytes. */
    suspend fun downloadStream(url: String, sink: OutputStream): Long =
        withContext(Dispatchers.IO) {
            val resp = longRunClient.newCall(Request.Builder().url(url).build()).execute()
            resp.use { r ->
                if (!r.isSuccessful) throw MpdHttpException(r.code, "HTTP ${r.code}")
                // The copied byte count is the return value. sink.use closes the sink even when
                // the body is missing or the copy fails; a missing body throws instead of
                // returning 0.
                sink.use { out -> r.body?.byteStream()?.copyTo(out) ?: throw IOException(Texte.t(Res.string.api_err_empty_response)) }
            }
        }

    // ── Trails: Freigaben ───────────────────────────────────────────────

    suspend fun shareList(baseUrl: String, space: String, album: String): List<ShareEntry> =
        withContext(Dispatchers.IO) {
            val url = api(baseUrl, "share", "list", query = mapOf("space" to space, "album_name" to album))
            // Only the shares list is kept; other response fields are discarded.
            decode(ShareListResponse.serializer(), get(url)).shares
        }

    suspend fun shareCreate(
        baseUrl: String, space: String, album: String,
        file: String? = null, expiresDays: Int? = null,
    ): ShareCreated = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("space", JsonPrimitive(space))
            put("album_name", JsonPrimitive(album))
            // Null optionals are left out of the JSON rather than sent as explicit nulls.
            file?.let { put("file", JsonPrimitive(it)) }
            expiresDays?.let { put("expires_days", JsonPrimitive(it)) }
        }
        decode(
            ShareCreated.serializer(),
            post(api(baseUrl, "share", "create"), jsonBody(body)),
        )
    }

    suspend fun shareRevoke(baseUrl: String, tokenHash: String) = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("token_hash", JsonPrimitive(tokenHash)) }
        post(api(baseUrl, "share", "revoke"), jsonBody(body))
        // Returns Unit so the result of post is never exposed to callers.
        Unit
    }

    /** Schickt den Freigabe-Link per Mail; nutzt den Client mit geduldigen Timeouts.
     *  Leere Namen/Nachrichten werden nicht mitgeschickt. */
    suspend fun shareSendEmail(
        baseUrl: String,
        token: String,
        toEmail: String,
        toName: String? = null,
        personalMessage: String? = null,
    ) = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("token", JsonPrimitive(token))
            put("to_email", JsonPrimitive(toEmail))
            // isNullOrBlank also drops empty or whitespace-only values, not just null.
            if (!toName.isNullOrBlank()) put("to_name", JsonPrimitive(toName))
            if (!personalMessage.isNullOrBlank()) put("personal_message", JsonPrimitive(personalMessage))
        }
        post(api(baseUrl, "share", "send-email"), jsonBody(body), http = patientClient)
        Unit
    }
}
