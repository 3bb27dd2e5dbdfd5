package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

// This file is an excerpt of the MpdApi class: the part that holds the server
// calls for contacts, contributions and certificates, the failure handling, and
// the nested companion and delete-result types. Members used here but declared
// in other parts of the class:
//   val client: OkHttpClient
//   private fun jsonBody(obj: JsonObject): RequestBody
//   private fun jsonBody(text: String): RequestBody
//   fun api(s: String, ss: Array<String>, map: Map<String, String>? = null): HttpUrl
//   fun get(url: HttpUrl, http: OkHttpClient = client): String
//   fun post(url: HttpUrl, body: RequestBody, http: OkHttpClient = client): String
//   fun <T> decode(serializer: KSerializer<T>, text: String): T
class MpdApi {

    private val json = Json { ignoreUnknownKeys = true }

    /** Called when the server answers with error code 'must_change_password'. */
    var onMustChangePassword: (() -> Unit)? = null

    /** Called with the module key when a route of that module is missing on the server. */
    var onModuleMissing: ((String) -> Unit)? = null

    // API calls
    // ------------------------------------------------------------------

    // -- Contributor links ---------------------------------------------

    /** GET contacts: other accounts available as sharing targets. */
    suspend fun contacts(baseUrl: String): List<ShareContact> = withContext(Dispatchers.IO) {
        decode(ContactsResponse.serializer(), get(api(baseUrl, arrayOf("contacts")))).contacts
    }

    /** GET contrib/list */
    suspend fun contribList(baseUrl: String): List<ContribEntry> =
        withContext(Dispatchers.IO) {
            decode(ContribListResponse.serializer(), get(api(baseUrl, arrayOf("contrib", "list")))).contribs
        }

    /** POST contrib/create */
    suspend fun contribCreate(
        baseUrl: String,
        space: String,
        folderName: String,
        expiresDays: Int,
        maxFiles: Int,
    ): ContribCreated = withContext(Dispatchers.IO) {
        val body = jsonBody(buildJsonObject {
            put("space", JsonPrimitive(space))
            put("folder_name", JsonPrimitive(folderName))
            put("expires_days", JsonPrimitive(expiresDays))
            put("max_files", JsonPrimitive(maxFiles))
        })
        decode(ContribCreated.serializer(), post(api(baseUrl, arrayOf("contrib", "create")), body))
    }

    /** POST contrib/revoke {"token_hash": "..."} */
    suspend fun contribRevoke(baseUrl: String, tokenHash: String) {
        withContext(Dispatchers.IO) {
            val body = jsonBody(buildJsonObject { put("token_hash", JsonPrimitive(tokenHash)) })
            post(api(baseUrl, arrayOf("contrib", "revoke")), body)
        }
    }

    // -- Error handling -------------------------------------------------

    /** Parse the server error body (detail / code) and raise [MpdHttpException].
     *
     *  Recognizes code 'must_change_password' and triggers the [onMustChangePassword]
     *  callback. A missing route reports its module key to [onModuleMissing]. */
    private fun fail(status: Int, body: String, req: Request): Nothing {
        // Error bodies may be empty, HTML or other non-JSON text; parsing then yields null, and
        // the detail falls back to "HTTP <status>".
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        // jsonPrimitive throws when the value is an object or array, so such a field reads as null
        // instead of masking the HTTP error.
        fun str(k: String) = runCatching { obj?.get(k)?.jsonPrimitive?.content }.getOrNull()

        val code = str("code")
        // The callback runs before the exception is thrown, so the caller still receives the
        // failure after the password-change flow is triggered.
        if (code == "must_change_password") onMustChangePassword?.invoke()

        val e = MpdHttpException(status, str("detail") ?: "HTTP $status", code)
        // A path for which moduleKeyForPath returns null raises the exception without calling
        // onModuleMissing.
        if (e.routeMissing) moduleKeyForPath(req.url.encodedPath)?.let { onModuleMissing?.invoke(it) }
        throw e
    }

    /** Runs the request on the given client and returns the status code together
     *  with the body. Throws on transport error. */
    private fun runWithCode(req: Request, http: OkHttpClient = client): Pair<Int, String> =
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // fail returns Nothing, so only 2xx responses reach the next line; the body is read
            // first so the error detail is still available after the response is closed.
            if (!resp.isSuccessful) fail(resp.code, body, req)
            resp.code to body
        }

    /**
     * Same contract as runWithCode, but the status code is dropped.
     */
    private fun run(req: Request, http: OkHttpClient = client): String =
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) fail(resp.code, body, req)
            body
        }

    /** Reads the server certificate of [baseUrl]. */
    suspend fun fetchServerCert(baseUrl: String): CertInfo =
        withContext(Dispatchers.IO) { loadServerCert(baseUrl) }

    companion object {
        /** SHA-256 hash (hex) of a byte array, delegating to the util helper. */
        fun sha256Hex(data: ByteArray): String = de.mivano.mpd.util.sha256Hex(data, true)

        /**
         * Scheme and host exist only so the builder can build; callers use just the encoded path.
         * Each segment is percent-encoded on its own, so a file named "a b/c" becomes "a%20b%2Fc"
         * and stays one segment.
         */
        private fun encodedUrl(vararg segments: String): HttpUrl =
            HttpUrl.Builder().scheme("http").host("x").apply {
                segments.forEach { addPathSegment(it) }
            }.build()

        /** Path (+query) for /api/thumbnail/<space>/<album>/<file>?size=<size>. */
        fun thumbnailPath(space: String, album: String, file: String, size: String): String {
            // Example: space "s", album "x", file "1.jpg", size "m" gives
            // "/api/thumbnail/s/x/1.jpg?size=m".
            val url = encodedUrl("api", "thumbnail", space, album, file)
            return "${url.encodedPath}?size=$size"
        }

        /** Path for /api/photo/<space>/<album>/<file>/download (original). */
        fun originalPath(space: String, album: String, file: String): String =
            encodedUrl("api", "photo", space, album, file, "download").encodedPath

        /** Path for /api/video-thumb/<space>/<album>/<file>. Like images,
         *  videos are addressed via space + album + file. */
        fun videoThumbPath(space: String, album: String, file: String): String =
            encodedUrl("api", "video-thumb", space, album, file).encodedPath
    }

    data class DeleteResult(val wasThumbnail: Boolean, val removedFromJson: Boolean)
}
