package de.mivano.mpd.api

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every network call runs on Dispatchers.IO, so callers may invoke these from the main thread.
 */
class MpdApi internal constructor(
    private val json: Json,
) {
    // ── model ──────────────────────────────────────────────────────────────────

    suspend fun albums(baseUrl: String): List<AlbumSummary> = withContext(Dispatchers.IO) {
        decode(AlbumsResponse.serializer(), get(api(baseUrl, "albums"))).albums
    }

    suspend fun album(baseUrl: String, space: String, name: String): AlbumEnvelope = withContext(Dispatchers.IO) {
        // Parse once and keep the whole JSON tree as raw next to the typed content decoded from
        // that same tree.
        val root = json.parseToJsonElement(get(api(baseUrl, "album", space, name))).jsonObject
        AlbumEnvelope(content = json.decodeFromJsonElement(AlbumContent.serializer(), root), raw = root)
    }

    /** POST the edited album; [baseModified], when given, is sent as `X-MPD-Base-Modified`.
     *  Returns the raw response body. */
    suspend fun updateAlbum(baseUrl: String, space: String, name: String, body: JsonObject, baseModified: String? = null): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(api(baseUrl, "album", space, name, "update"))
                .post(jsonBody(body)).apply {
                    // The header is sent only when a base is given. Otherwise the request carries
                    // no X-MPD-Base-Modified.
                    if (baseModified != null) header("X-MPD-Base-Modified", baseModified)
                }.build()
            run(req)
        }

    // ── backups ────────────────────────────────────────────────────────────────

    suspend fun listBackups(baseUrl: String, space: String, name: String): List<BackupEntry> =
        withContext(Dispatchers.IO) {
            decode(
                BackupsResponse.serializer(),
                get(api(baseUrl, "album", space, name, "backups")),
            ).backups
        }

    suspend fun restoreBackup(baseUrl: String, space: String, name: String, backupFilename: String) {
        withContext(Dispatchers.IO) {
            post(api(baseUrl, "album", space, name, "restore", query = mapOf("backup_filename" to backupFilename)))
        }
    }

    // ── delete ─────────────────────────────────────────────────────────────────

    /** Returns the server-authored `backup` filename (null if absent). */
    suspend fun deleteAlbum(baseUrl: String, space: String, name: String): String? = withContext(Dispatchers.IO) {
        val obj = json.parseToJsonElement(delete(api(baseUrl, "album", space, name))).jsonObject
        // Null when "backup" is absent or JSON null. jsonPrimitive throws if it is an object or
        // array.
        obj["backup"]?.jsonPrimitive?.contentOrNull
    }

    /** Undoes a delete using the backup filename returned by [deleteAlbum]. */
    suspend fun undoDeleteAlbum(baseUrl: String, space: String, name: String, backupFilename: String) {
        withContext(Dispatchers.IO) {
            post(api(baseUrl, "album", space, name, "undo-delete", query = mapOf("backup_filename" to backupFilename)))
        }
    }

    fun httpClient(): OkHttpClient = client

    /**
     * Built on first use from client via newBuilder, so it shares client's connection pool and
     * dispatcher.
     */
    internal val patientClient: OkHttpClient by lazy { client.newBuilder().build() }

    private val longRunClient: OkHttpClient by lazy { client.newBuilder().build() }

    suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
        run(Request.Builder().url(url).build())
    }

    /** Fetches at most the first [bytes] of [url] via a Range request; trims if the server ignores it. */
    suspend fun fetchTextHead(url: String, bytes: Int = 512): String = withContext(Dispatchers.IO) {
        val text = run(
            Request.Builder().url(url).header("Range", "bytes=0-${bytes - 1}").build(),
        )
        // Range end is inclusive, so bytes = 512 asks for "bytes=0-511". A server that ignores
        // Range returns the whole body; take() then cuts it to [bytes] characters, which can
        // differ from bytes for multi-byte text.
        if (text.length > bytes) text.take(bytes) else text
    }

    suspend fun downloadToCache(dir: File, url: String, suffix: String): File = withContext(Dispatchers.IO) {
        val file = File.createTempFile("download", suffix, dir)
        try {
            // use closes the response and releases its connection on every path, including the
            // non-2xx throw.
            longRunClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
                val body = resp.body ?: throw IOException("Empty body for $url")
                file.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
        } catch (e: IOException) {
            // Remove the temp file on IOException so a failed download leaves no partial file in
            // [dir], then rethrow the original error.
            file.delete()
            throw e
        }
        file
    }
}
