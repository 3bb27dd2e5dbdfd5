/*
 * Talks to the server's JSON API over HTTPS with OkHttp. Free functions turn path segments into
 * encoded /api URLs and map a route back to one of the optional module keys, and MpdApi wraps each
 * endpoint in a suspend function that switches to Dispatchers.IO. Most endpoint calls funnel into
 * run or runWithCode, which read the whole body and hand non-2xx answers to fail, so callers see
 * MpdHttpException after the onMustChangePassword and onModuleMissing hooks have fired. The shared
 * lazy client adds the stored bearer token, keeps the session cookie in SettingsStore, and trusts
 * a certificate either through the system store or through a stored SHA-256 fingerprint;
 * patientClient and longRunClient copy it with longer read timeouts. Login stores the credentials
 * that later calls pick up, and fetchServerCert yields a fingerprint in the same hex format that
 * the trust checks compare.
 */
package de.mivano.mpd.api

import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.api_err_empty_response
import de.mivano.mpd.shared.res.api_err_invalid_address
import de.mivano.mpd.shared.res.api_err_no_thumbnail
import de.mivano.mpd.state.Texte
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Schlüssel der Plus-Module. */
val PLUS_MODULE_KEYS = setOf("tours", "trails", "search", "stats", "memories")

/** Modulschlüssel einer mobile-API-Route (URL-Pfad, ohne Baseurl/Query) oder null.
 *  Konventionen: "/api/tours/…" → "tours"; "/api/trails-stats" → "trails". */
fun moduleKeyForPath(encodedPath: String): String? {
    // Splitting on '/' and dropping empty parts tolerates leading, trailing and doubled slashes,
    // and searching for "api" lets a base path come first: "/mpd/api/search" gives
    // ["mpd","api","search"], i = 1, and "search" is returned.
    val segs = encodedPath.split('/').filter { it.isNotEmpty() }
    // indexOf takes the first "api" segment; if there is none, or nothing follows it (as for
    // "/api"), the result is null.
    val i = segs.indexOf("api")
    if (i < 0 || i + 1 >= segs.size) return null
    // Only the part before the first hyphen counts, so "memories-today" would map to "memories",
    // while a segment like "album" is not in PLUS_MODULE_KEYS and yields null.
    val s = segs[i + 1].substringBefore('-')
    return if (s in PLUS_MODULE_KEYS) s else null
}

/**
 * Baut /api/<segmente> relativ zur Server-Basisadresse: Pfadsegmente werden einzeln
 * encoded. Query-Parameter mit null werden weggelassen.
 */
fun apiUrl(baseUrl: String, segments: List<String>, query: Map<String, String?> = emptyMap()): HttpUrl {
    // toHttpUrlOrNull returns null for anything that is not an absolute http or https URL, and
    // that case is turned into an IOException carrying a localized message instead of a parser
    // exception.
    val builder = baseUrl.toHttpUrlOrNull()?.newBuilder()
        ?: throw IOException(Texte.t(Res.string.api_err_invalid_address))
    // addPathSegment appends after any path already in baseUrl and percent-encodes each value, so
    // a name such as "Trip/2" stays a single segment ("Trip%2F2") rather than becoming two.
    builder.addPathSegment("api")
    segments.forEach { builder.addPathSegment(it) }
    // Only null values are dropped; an empty string still yields "k=" in the query.
    query.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v) }
    return builder.build()
}

/** Fehlercode für einen Zugang, der noch ein eigenes Passwort setzen muss. */
const val ERR_MUST_CHANGE_PASSWORD = "must_change_password"

/** Client für das JSON-API des MPD-Servers. */
class MpdApi(private val settings: SettingsStore) {

    /**
     * Unknown keys are ignored, so fields that the data classes here do not declare are skipped
     * instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Wird aufgerufen, wenn der Server eine Passwortänderung verlangt. */
    var onMustChangePassword: (() -> Unit)? = null

    /** Wird mit dem Namen eines Server-Moduls aufgerufen, das fehlt. */
    var onModuleMissing: ((String) -> Unit)? = null

    // Hält das Session-Cookie im SettingsStore statt nur im Speicher.
    private val cookieJar = object : CookieJar {
        // Only the cookie named mpd_session is looked at; other cookies from the server are
        // discarded and never sent back.
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val c = cookies.firstOrNull { it.name == "mpd_session" } ?: return
            // A cookie whose expiry is already past wipes the stored session instead of saving it.
            if (c.expiresAt <= System.currentTimeMillis()) settings.clearSession()
            else settings.saveSession(c.value, c.expiresAt)
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // settings.session() returns a value/expiry pair or null; without a stored session no
            // cookie is sent.
            val (v, exp) = settings.session() ?: return emptyList()
            // The expiry is checked again on each request, so a stored but outdated session is
            // simply not sent; it is not cleared here.
            if (exp <= System.currentTimeMillis()) return emptyList()
            // The cookie is rebuilt for the host of the current request with path "/", so it
            // matches each request this jar handles.
            return listOf(
                Cookie.Builder().name("mpd_session").value(v).domain(url.host).path("/").build(),
            )
        }
    }

    /** Systemweite Zertifikatsprüfung als Grundlage. */
    private val systemTrust: X509TrustManager by lazy {
        // Initialising the factory with a null KeyStore makes it use the platform's default set of
        // trusted CAs.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // The first X509TrustManager the factory offers is used; first throws
        // NoSuchElementException if there is none.
        factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    /**
     * Prüft zuerst über den System-Trust-Store. Schlägt das fehl, wird das Server-Zertifikat
     * nur akzeptiert, wenn sein SHA-256 dem gespeicherten Fingerprint entspricht.
     */
    private val trustManager = object : X509TrustManager {
        // Client certificates get no special handling; the check is passed straight to the system
        // trust manager.
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            systemTrust.checkClientTrusted(chain, authType)

        // A chain the system accepts returns at once; the pinned fingerprint is only consulted
        // when the system check throws.
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                systemTrust.checkServerTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                // Fingerprint-Pinning für das Endzertifikat der Kette
                val pinned = settings.trustedCertSha256
                // chain[0] is the leaf certificate. Its DER encoding is hashed and compared as an
                // exact string with settings.trustedCertSha256, so the stored value must come from
                // the same sha256Hex helper, as loadServerCert's result does. Without a stored
                // fingerprint, or on a mismatch, the original CertificateException is rethrown,
                // which keeps the system's error message.
                if (pinned == null || sha256Hex(chain[0].encoded) != pinned) throw e
            }
        }

        // Accepted issuers are those of the system store; the pinned certificate does not add to
        // this list.
        override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrust.acceptedIssuers
    }

    /**
     * HTTP-Client mit Session-Cookie und eigenem TrustManager (s.o.); bei der Hostnamen-Prüfung
     * gilt ersatzweise der Fingerprint des Server-Zertifikats.
     */
    private val client by lazy {
        // The SSL context uses only the trust manager above, so the same system-then-fingerprint
        // rule applies to every connection of this client and of clients derived from it with
        // newBuilder.
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }
        // Hostnamen-Prüfung: Standardprüfung, sonst Fingerprint des Server-Zertifikats.
        // OkHttp's own check: the JDK's default verifier for HttpsURLConnection refuses every host.
        val fallbackVerifier = OkHttpClient().hostnameVerifier
        // The cookie jar, interceptor, TLS setup and 15 s connect timeout set here are inherited
        // by patientClient and longRunClient, which change only the read timeout.
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            // Hängt ein gespeichertes Bearer-Token an jede Anfrage.
            .addInterceptor { chain ->
                val token = settings.bearerToken()
                // The token is read from settings for each request, so a token saved by login
                // takes effect on the next call without rebuilding the client. With no token the
                // request goes out unchanged, and the jar may still add the session cookie.
                val request = if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                // proceed hands the possibly rewritten request on to the rest of the chain.
                chain.proceed(request)
            }
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .hostnameVerifier { hostname, sslSession ->
                fallbackVerifier.verify(hostname, sslSession) ||
                        (sslSession.peerCertificates.firstOrNull() as? X509Certificate)
                            ?.let { sha256Hex(it.encoded) == settings.trustedCertSha256 } == true
            }
            .build()
    }

    /**
     * One media type object serves every JSON request body.
     */
    private val jsonType = "application/json".toMediaType()

    /**
     * JsonObject.toString produces compact JSON text, which is sent as UTF-8 with the
     * application/json type.
     */
    private fun jsonBody(obj: JsonObject) = obj.toString()
        .toRequestBody(jsonType)

    /** JSON-Body aus bereits serialisiertem Text. */
    private fun jsonBody(text: String) = text
        .toRequestBody(jsonType)

    /**
     * The extension forms compile to the same JVM signatures as the member overloads taking a
     * String or a JsonObject, so JvmName gives them distinct names. Inside, jsonBody(this)
     * resolves to the one-argument member.
     */
    @JvmName("jsonBodyOfText") private fun String.jsonBody() = jsonBody(this)

    /**
     * Same signature clash as above, this time for the JsonObject receiver.
     */
    @JvmName("jsonBodyOfObject") private fun JsonObject.jsonBody() = jsonBody(this)

    /**
     * A zero-length body without a content type lets post() send a POST when the endpoint expects
     * no payload, since OkHttp requires a body for POST.
     */
    private fun emptyBody() = ByteArray(0)
        .toRequestBody(contentType = null, byteCount = 0, offset = 0)

    /** Baut die API-URL aus Pfadsegmenten und Query-Parametern. */
    private fun api(baseUrl: String, vararg segments: String, query: Map<String, String> = emptyMap()) =
        apiUrl(baseUrl, segments.toList(), query)

    /**
     * Both api overloads take an array on the JVM, so JvmName keeps them apart; this variant also
     * accepts null query values, which apiUrl drops.
     */
    @JvmName("apiOfArray")
    private fun api(baseUrl: String, segments: Array<String>, query: Map<String, String?> = emptyMap()) =
        apiUrl(baseUrl, segments.toList(), query)

    /**
     * get and post accept a client, so callers can pick patientClient or longRunClient; put, patch
     * and delete always use the default client.
     */
    private fun get(url: HttpUrl, http: OkHttpClient = client): String =
        run(Request.Builder().url(url).build(), http)

    /**
     * When no body is given, an empty body is posted.
     */
    private fun post(url: HttpUrl, body: RequestBody = emptyBody(), http: OkHttpClient = client): String =
        run(Request.Builder().url(url).post(body).build(), http)

    private fun put(url: HttpUrl, body: RequestBody): String =
        run(Request.Builder().url(url).put(body).build())

    private fun patch(url: HttpUrl, body: RequestBody): String =
        run(Request.Builder().url(url).patch(body).build())

    /**
     * With the default null body, OkHttp sends a DELETE without a payload.
     */
    private fun delete(url: HttpUrl, body: RequestBody? = null): String =
        run(Request.Builder().url(url).delete(body).build())

    /**
     * Decoding throws if the text does not fit the serializer's shape; nothing here catches it.
     */
    private fun <T> decode(serializer: KSerializer<T>, text: String): T =
        json.decodeFromString(serializer, text)

    /** Client mit längerer Leseuhr (60 s). */
    private val patientClient by lazy {
        // The derived client shares the connection pool and interceptors with client; only reads
        // may wait up to 60 s instead of OkHttp's 10 s default.
        client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
    }

    /** Client mit sehr langer Leseuhr (15 min) für lang laufende Aufrufe. */
    private val longRunClient by lazy {
        // Used for downloads, derive, export and source deletion, where a single read may wait up
        // to 15 minutes.
        client.newBuilder().readTimeout(15, TimeUnit.MINUTES).build()
    }

    // ── Session / Account ──────────────────────────────────────────────

    suspend fun login(baseUrl: String, username: String, password: String) {
        // Credentials are serialized through LoginRequest rather than built by hand, so quoting
        // and escaping come from the serializer.
        withContext(Dispatchers.IO) {
            val body = jsonBody(
                json.encodeToString(LoginRequest.serializer(), LoginRequest(username, password)),
            )
            // A failed login surfaces as MpdHttpException from run/fail; the response is decoded
            // only on success.
            val response = decode(LoginResponse.serializer(), post(api(baseUrl, "login"), body))
            // expiresIn is treated as seconds: with 3600, the token is saved with an expiry of now
            // + 3,600,000 ms. If the response has no token, nothing is stored here, though the
            // cookie jar still keeps any session cookie in the response.
            response.token?.let { token ->
                settings.saveBearer(token, System.currentTimeMillis() + response.expiresIn * 1000)
            }
        }
    }

    /** Auth-Header für Anfragen außerhalb dieses Clients: Bearer-Token, sonst gültiges Session-Cookie. */
    fun authHeaders(): Map<String, String> {
        // The bearer token wins; the session cookie is considered only when no token is stored.
        settings.bearerToken()?.let { return mapOf("Authorization" to "Bearer $it") }
        // An expired session yields no header rather than an outdated cookie.
        settings.session()?.let { (value, expiresAt) ->
            if (expiresAt > System.currentTimeMillis()) return mapOf("Cookie" to "mpd_session=$value")
        }
        // Without either credential the map is empty, so callers send the request without
        // authentication.
        return emptyMap()
    }

    /**
     * The current user's identity is decoded from /api/whoami.
     */
    suspend fun whoami(baseUrl: String): WhoAmI = withContext(Dispatchers.IO) {
        decode(WhoAmI.serializer(), get(api(baseUrl, "whoami")))
    }

    suspend fun changePassword(baseUrl: String, oldPassword: String, newPassword: String) {
        withContext(Dispatchers.IO) {
            val body = jsonBody(
                json.encodeToString(
                    ChangePasswordRequest.serializer(),
                    ChangePasswordRequest(oldPassword, newPassword),
                ),
            )
            // The response body is ignored; a rejected old password reaches the caller as
            // MpdHttpException.
            post(api(baseUrl, "account", "change-password"), body)
        }
    }

    // ── albums ─────────────────────────────────────────────────────────────────

    suspend fun albums(baseUrl: String): List<AlbumSummary> = withContext(Dispatchers.IO) {
        // Only the albums list of the response wrapper is returned.
        decode(AlbumsResponse.serializer(), get(api(baseUrl, "albums"))).albums
    }

    suspend fun album(baseUrl: String, space: String, name: String): AlbumEnvelope = withContext(Dispatchers.IO) {
        // The body is parsed once into a tree and decoded from that tree, so raw keeps every key,
        // including those AlbumContent drops because of ignoreUnknownKeys.
        val root = json.parseToJsonElement(get(api(baseUrl, "album", space, name))).jsonObject
        AlbumEnvelope(content = json.decodeFromJsonElement(AlbumContent.serializer(), root), raw = root)
    }

    /** POST the edited album; [baseModified], when given, is sent as `X-MPD-Base-Modified`.
     *  Returns the raw response body. */
    suspend fun updateAlbum(baseUrl: String, space: String, name: String, body: JsonObject, baseModified: String? = null): String =
        withContext(Dispatchers.IO) {
            // The request is built by hand because the post helper cannot add headers; the
            // optional X-MPD-Base-Modified header is the only difference from a plain post.
            val req = Request.Builder().url(api(baseUrl, "album", space, name, "update"))
                .post(jsonBody(body)).apply {
                    if (baseModified != null) header("X-MPD-Base-Modified", baseModified)
                }.build()
            // The body comes back undecoded, for the caller to parse.
            run(req)
        }

    // ── backups ────────────────────────────────────────────────────────────────

    suspend fun listBackups(baseUrl: String, space: String, name: String): List<BackupEntry> =
        withContext(Dispatchers.IO) {
            // GET on the album's backups route; only the backups list is returned.
            decode(
                BackupsResponse.serializer(),
                get(api(baseUrl, "album", space, name, "backups")),
            ).backups
        }

    suspend fun restoreBackup(baseUrl: String, space: String, name: String, backupFilename: String) {
        withContext(Dispatchers.IO) {
            // The backup filename travels as a query parameter with an empty POST body.
            post(api(baseUrl, "album", space, name, "restore", query = mapOf("backup_filename" to backupFilename)))
        }
    }

    // ── delete ─────────────────────────────────────────────────────────────────

    /** Returns the server-authored `backup` filename (null if absent). */
    suspend fun deleteAlbum(baseUrl: String, space: String, name: String): String? = withContext(Dispatchers.IO) {
        // The DELETE response must be a JSON object, or jsonObject throws. A missing "backup" key
        // and a JSON null both give null.
        val obj = json.parseToJsonElement(delete(api(baseUrl, "album", space, name))).jsonObject
        obj["backup"]?.jsonPrimitive?.contentOrNull
    }

    /** Undoes a delete using the backup filename returned by [deleteAlbum]. */
    suspend fun undoDeleteAlbum(baseUrl: String, space: String, name: String, backupFilename: String) {
        withContext(Dispatchers.IO) {
            // Mirrors restoreBackup, using the undo-delete route and the same query parameter.
            post(api(baseUrl, "album", space, name, "undo-delete", query = mapOf("backup_filename" to backupFilename)))
        }
    }

    /**
     * Hands out the shared client, so callers outside this class get the same cookie, token and
     * TLS behaviour.
     */
    fun httpClient(): OkHttpClient = client

    suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
        // The URL is taken as given, not built with apiUrl; Request.Builder.url throws
        // IllegalArgumentException if it cannot be parsed.
        run(Request.Builder().url(url).build())
    }

    /** Fetches at most the first [bytes] of [url] via a Range request; trims if the server ignores it. */
    suspend fun fetchTextHead(url: String, bytes: Int = 512): String = withContext(Dispatchers.IO) {
        // The Range header asks for bytes 0 to bytes-1. With the default of 512 that is
        // "bytes=0-511", which a server honouring it answers with 206, a success for run.
        val text = run(
            Request.Builder().url(url).header("Range", "bytes=0-${bytes - 1}").build(),
        )
        // A server that ignores Range sends the whole body, so the text is cut here; the cut
        // counts characters of the decoded text, not bytes.
        if (text.length > bytes) text.take(bytes) else text
    }

    suspend fun downloadToCache(dir: File, url: String, suffix: String? = null): File = withContext(Dispatchers.IO) {
        // The cache directory is created if missing; the result of mkdirs is not checked, so a
        // failure shows up in createTempFile.
        dir.mkdirs()
        // The temp file gets the prefix "download" and a unique name; with a null suffix, Java
        // uses ".tmp".
        val file = File.createTempFile("download", suffix, dir)
        try {
            // The call goes to longRunClient directly rather than through run, so an HTTP error
            // becomes a plain IOException naming the status and URL, and fail's hooks do not fire.
            longRunClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
                // The body is streamed into the file instead of being read into memory.
                val body = resp.body ?: throw IOException("Empty body for $url")
                file.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
        } catch (e: IOException) {
            // A partial file is removed before rethrowing, so a failed download leaves no file
            // behind.
            file.delete()
            throw e
        }
        // Nothing here deletes the file after a successful download; the caller receives it.
        file
    }


    /** Baut die URL photo/{space}/{album}/{file}/{tail...}. */
    private fun photoUrl(baseUrl: String, space: String, album: String, file: String, vararg tail: String): HttpUrl =
        api(baseUrl, arrayOf("photo", space, album, file, *tail))

    /**
     * Any failure (network, HTTP error or unparseable body) reports false, as does a missing or
     * non-boolean "enabled"; fail's hooks may still fire before an HTTP error is swallowed.
     */
    suspend fun companionStatus(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            json.parseToJsonElement(get(api(baseUrl, arrayOf("companion", "status"))))
                .jsonObject["enabled"]?.jsonPrimitive?.booleanOrNull
                ?: false
        }.getOrDefault(false)
    }

    /** Vorschläge für den Companion: POST /companion/suggest {"text":...} → {"suggestions":[{text}]}. */
    suspend fun companionSuggest(baseUrl: String, text: String): List<String> =
        withContext(Dispatchers.IO) {
            // The request body is the single-key object {"text": ...}, built as a JsonObject so
            // the library escapes the text.
            val body = JsonObject(mapOf("text" to JsonPrimitive(text))).jsonBody()
            // Entries without a string "text", or with blank text, are dropped, and a missing
            // "suggestions" array gives an empty list; a non-object element makes jsonObject
            // throw.
            json.parseToJsonElement(post(api(baseUrl, arrayOf("companion", "suggest")), body))
                .jsonObject["suggestions"]?.jsonArray
                ?.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                ?: emptyList()
        }

    suspend fun exif(baseUrl: String, space: String, album: String, file: String): ExifData =
        withContext(Dispatchers.IO) {
            // The EXIF data comes from the photo's "exif" sub-route and is decoded into ExifData.
            decode(ExifData.serializer(), get(photoUrl(baseUrl, space, album, file, "exif")))
        }

    suspend fun editPhoto(baseUrl: String, space: String, album: String, file: String, params: PhotoEditParams): String? =
        withContext(Dispatchers.IO) {
            // The edit parameters are serialized by PhotoEditParams' serializer and posted to the
            // "edit" sub-route.
            val body = json.encodeToString(PhotoEditParams.serializer(), params).jsonBody()
            val text = post(photoUrl(baseUrl, space, album, file, "edit"), body)
            // Only reading the reply is guarded. HTTP and transport errors from post still throw,
            // while a body that is not a JSON object, or that lacks "backup", yields null.
            runCatching { json.parseToJsonElement(text).jsonObject["backup"]?.jsonPrimitive?.content }.getOrNull()
        }

    /** Vorschau des finalen Namens: liefert `final_name` (sonst den alten Dateinamen) und ob eine Kollision besteht. */
    suspend fun renamePreview(baseUrl: String, space: String, album: String, file: String, newStem: String): Pair<String, Boolean> =
        withContext(Dispatchers.IO) {
            // JsonPrimitive(newStem).toString() emits a quoted, escaped JSON string, so a stem
            // like a"b becomes {"new_stem":"a\"b"}.
            val body = "{\"new_stem\":${JsonPrimitive(newStem)}}".jsonBody()
            val obj = json.parseToJsonElement(post(photoUrl(baseUrl, space, album, file, "rename", "preview"), body)).jsonObject
            // If the server sends no final_name, the current file name is reported back unchanged.
            val final = obj["final_name"]?.jsonPrimitive?.content ?: file
            // Comparing the content with "true" accepts both a JSON true and the string "true";
            // anything else, including a missing key, counts as no collision.
            val collision = obj["collision"]?.jsonPrimitive?.content == "true"
            Pair(final, collision)
        }

    suspend fun renamePhoto(baseUrl: String, space: String, album: String, file: String, newStem: String): String? =
        withContext(Dispatchers.IO) {
            // Same hand-built body as in renamePreview, sent to the "rename" route itself.
            val body = "{\"new_stem\":${JsonPrimitive(newStem)}}".jsonBody()
            val obj = json.parseToJsonElement(post(photoUrl(baseUrl, space, album, file, "rename"), body)).jsonObject
            val renamed = obj["renamed"]?.jsonPrimitive?.contentOrNull
            // "renamed" may carry false or a new name: {"renamed":false} and an empty string give
            // null, while {"renamed":"IMG_2.jpg"} gives "IMG_2.jpg".
            renamed?.takeIf { it != "false" && it.isNotEmpty() }
        }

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
        // Keys whose argument is null are left out of the body entirely rather than sent as JSON
        // null.
        val body = buildJsonObject {
            if (datetime != null) put("datetime", JsonPrimitive(datetime))
            // GPS is sent only when both coordinates are present: lat 48.1 and lon 11.5 without
            // alt give {"gps":{"lat":48.1,"lon":11.5}}, and an altitude is never sent on its own.
            if (lat != null && lon != null) putJsonObject("gps") {
                put("lat", JsonPrimitive(lat))
                put("lon", JsonPrimitive(lon))
                if (alt != null) put("alt", JsonPrimitive(alt))
            }
            if (newStem != null) put("new_stem", JsonPrimitive(newStem))
        }
        val resp = post(photoUrl(baseUrl, space, album, file, "exif"), jsonBody(body))
        val data = json.parseToJsonElement(resp).jsonObject
        // "renamed" is read as in renamePhoto: false or an empty value means no rename and gives
        // null.
        data["renamed"]?.jsonPrimitive?.contentOrNull?.takeIf { it != "false" && it.isNotEmpty() }
    }

    /** Setzt die Bearbeitung des Fotos zurück (DELETE auf den `edit`-Endpunkt). */
    suspend fun resetPhoto(baseUrl: String, space: String, album: String, file: String) {
        withContext(Dispatchers.IO) {
            // A DELETE without a body on the edit route.
            delete(photoUrl(baseUrl, space, album, file, "edit"))
        }
    }

    /**
     * Die Gesamtzahl der nicht referenzierten Einträge in `durchlauf` und `album`
     * des Bereichs ([TimelineResponse.total]; abgefragt wird nur eine Seite mit `limit=1`).
     */
    suspend fun durchlaufTotal(baseUrl: String, space: String): Int = withContext(Dispatchers.IO) {
        // Asking for a single entry with limit=1 keeps the response small, since only total is
        // used; the folder filter lists both folders, comma-separated, in one parameter.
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
            // A null cursor is dropped from the query, which requests the page without a cursor.
            decode(
                TimelineResponse.serializer(),
                get(api(baseUrl, arrayOf("timeline"), mapOf("limit" to limit.toString(), "cursor" to cursor))),
            )
        }

    /**
     * Shortcut for kind "photos", which becomes the route segment "unassigned-photos".
     */
    suspend fun unassignedMedia(baseUrl: String, space: String, album: String): List<UnassignedFile> =
        unassignedFiles(baseUrl, space, album, "photos")

    /** Die keinem Eintrag zugeordneten Dateien der Art [kind] eines Albums. */
    suspend fun unassignedFiles(baseUrl: String, space: String, album: String, kind: String): List<UnassignedFile> =
        withContext(Dispatchers.IO) {
            // The kind is joined into the last segment, e.g. kind "videos" requests
            // album/{space}/{album}/unassigned-videos.
            decode(
                UnassignedResponse.serializer(),
                get(api(baseUrl, arrayOf("album", space, album, "unassigned-$kind"))),
            ).unassigned
        }

    suspend fun tours(baseUrl: String): List<TourListEntry> = withContext(Dispatchers.IO) {
        // No space or album goes into the request; only the tours list is returned.
        decode(ToursResponse.serializer(), get(api(baseUrl, arrayOf("tours")))).tours
    }

    /** Adresse der GPX-Datei einer Tour aus [tours]. */
    fun tourUrl(baseUrl: String, filename: String): String = api(baseUrl, arrayOf("tours", filename)).toString()

    suspend fun gpxFiles(baseUrl: String, space: String, album: String): List<String> =
        withContext(Dispatchers.IO) {
            // Space and album are separate path segments after "gpx-files"; only the file names
            // are returned.
            decode(GpxFilesResponse.serializer(), get(api(baseUrl, arrayOf("gpx-files", space, album)))).files
        }


    /**
     * Copies [filename] into [album] of [space]. A 409 answer from the server
     * is ignored; every other HTTP error is rethrown.
     */
    suspend fun copyTourToAlbum(baseUrl: String, filename: String, album: String, space: String) {
        withContext(Dispatchers.IO) {
            // Built as a JsonObject, so names containing quotes or backslashes are escaped.
            val body = jsonBody(buildJsonObject {
                put("filename", JsonPrimitive(filename))
                put("album", JsonPrimitive(album))
                put("space", JsonPrimitive(space))
            })
            try {
                // Only MpdHttpException is caught, so transport failures and other IOExceptions
                // still reach the caller; for a 409, fail has already run its hooks.
                post(api(baseUrl, "tours", "copy"), body)
            } catch (e: MpdHttpException) {
                if (e.code != 409) throw e
            }
        }
    }

    /**
     * Has the server set the cover of [album] in [space] from [file] of
     * [sourceAlbum] and returns the resulting thumbnail.
     */
    suspend fun coverFromSource(
        baseUrl: String, space: String, album: String, sourceAlbum: String, file: String,
    ): String = withContext(Dispatchers.IO) {
        // The source photo is named by album and file in the body; the target album is in the URL.
        val body = jsonBody(buildJsonObject {
            put("source_album", JsonPrimitive(sourceAlbum))
            put("file", JsonPrimitive(file))
        })
        val root = json.parseToJsonElement(
            post(api(baseUrl, "album", space, album, "cover-from-source"), body),
        ).jsonObject
        // A missing or null "thumbnail" becomes an IOException with a localized message, so a
        // successful return is always a non-null string.
        root["thumbnail"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException(Texte.t(Res.string.api_err_no_thumbnail))
    }

    /**
     * Whether the server reports [space] as recycled; null on any failure.
     */
    suspend fun recycleStatus(baseUrl: String, space: String): Boolean? = withContext(Dispatchers.IO) {
        // A reply without "recycled", or with any value other than true, gives false; null comes
        // only from an exception, including HTTP errors.
        runCatching {
            val root = json.parseToJsonElement(
                get(api(baseUrl, "recycle-status", space)),
            ).jsonObject
            // Comparing the content with "true" accepts both a JSON boolean and the string.
            root["recycled"]?.jsonPrimitive?.content == "true"
        }.getOrNull()
    }

    /**
     * Deletes [filename] from [album] of [space].
     */
    suspend fun deleteFile(
        baseUrl: String,
        space: String,
        album: String,
        filename: String,
        albumContext: Boolean = false,
    ): DeleteResult = withContext(Dispatchers.IO) {
        // Runs the blocking helper on the IO dispatcher.
        deleteFileInternal(baseUrl, space, album, filename, albumContext)
    }

    /**
     * DELETE album/{space}/{album}/file/{filename}; in album context the server also removes the
     * elements that show the file from the album JSON.
     */
    private fun deleteFileInternal(
        baseUrl: String, space: String, album: String, filename: String, albumContext: Boolean,
    ): DeleteResult {
        // album_context is sent only when true; false leaves the parameter out rather than sending
        // "false".
        val query = if (albumContext) mapOf("album_context" to "true") else emptyMap()
        // The filename is a single encoded path segment, so names with slashes or spaces stay
        // intact.
        val obj = json.parseToJsonElement(delete(api(baseUrl, "album", space, album, "file", filename, query = query))).jsonObject
        // Flags the server omits, or sends as non-booleans, count as false.
        return DeleteResult(
            wasThumbnail = obj["was_thumbnail"]?.jsonPrimitive?.booleanOrNull ?: false,
            removedFromJson = obj["removed_from_json"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /**
     * Revokes the server session; the local session is cleared even when the
     * call fails.
     */
    suspend fun logout(baseUrl: String) {
        // The explicit Unit type lets the try/finally end with post's String result while the
        // function still returns Unit.
        withContext<Unit>(Dispatchers.IO) {
            try {
                // A failing server call still propagates its exception, but only after the finally
                // block has run.
                post(api(baseUrl, "logout"))
            } finally {
                // clearSession runs on success and on failure alike.
                settings.clearSession()
            }
        }
    }

    /**
     * Uploads [file] as [filename] into [album] of [space].
     */
    suspend fun uploadFile(
        baseUrl: String,
        space: String,
        album: String,
        filename: String,
        file: File,
    ) {
        withContext(Dispatchers.IO) {
            // Delegates to uploadFileInternal, which switches to Dispatchers.IO itself as well.
            uploadFileInternal(baseUrl, space, album, filename, file)
        }
    }

    /**
     * Imports [filename] from [fromAlbum] of [fromSpace] into [targetAlbum]
     * of [targetSpace].
     */
    suspend fun importFile(
        baseUrl: String,
        targetSpace: String,
        targetAlbum: String,
        fromSpace: String,
        fromAlbum: String,
        filename: String,
    ): ImportResult = withContext(Dispatchers.IO) {
        // Same delegation pattern as uploadFile.
        importFileInternal(baseUrl, targetSpace, targetAlbum, fromSpace, fromAlbum, filename)
    }

    /** PUT album/{space}/{album}/file/{filename} — upload one file. */
    private suspend fun uploadFileInternal(
        baseUrl: String,
        space: String,
        album: String,
        filename: String,
        file: File,
    ) = withContext(Dispatchers.IO) {
        // The MIME type follows the extension of the target filename, not the file's content:
        // "IMG_1.JPG" becomes "jpg" and then image/jpeg. A name without a dot yields the whole
        // name, which matches no case.
        val ext = filename.substringAfterLast('.').lowercase()
        // Unknown extensions fall back to application/octet-stream.
        val mime = when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "heic" -> "image/heic"
            "webp" -> "image/webp"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            else -> "application/octet-stream"
        }
        // asRequestBody streams the file during the upload instead of loading it into memory, and
        // takes the content length from the file.
        val body = file.asRequestBody(mime.toMediaType())
        // The upload uses the default client, so its read timeout applies while waiting for the
        // server's answer.
        put(api(baseUrl, "album", space, album, "file", filename), body)
        // Unit discards put's response text, so the function returns Unit.
        Unit
    }

    /**
     * Copy an existing file across albums (or spaces) server-side.
     */
    private suspend fun importFileInternal(
        baseUrl: String,
        targetSpace: String,
        targetAlbum: String,
        fromSpace: String,
        fromAlbum: String,
        filename: String,
    ): ImportResult = withContext(Dispatchers.IO) {
        // The target album is addressed in the URL; the body names the source space, album and
        // file.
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
        // With raw null, as after any failure, the result is duplicate=false, adopted=false and
        // both names null, the same values a reply without these keys produces.
        ImportResult(
            duplicate = raw?.get("duplicate")?.jsonPrimitive?.booleanOrNull ?: false,
            renamedFrom = raw?.get("renamed_from")?.jsonPrimitive?.contentOrNull,
            filename = raw?.get("filename")?.jsonPrimitive?.contentOrNull,
            adopted = raw?.get("adopted")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /**
     * Albums that have no JSON file; uses the patient client.
     */
    suspend fun albumsWithoutJson(baseUrl: String): FoldersResponse =
        withContext(Dispatchers.IO) {
            // The without-json listing is read with the 60 s timeout of patientClient.
            decode(
                FoldersResponse.serializer(),
                get(api(baseUrl, "albums", "without-json"), patientClient),
            )
        }

    /**
     * Files of [folder] in [space].
     */
    suspend fun albumFiles(baseUrl: String, space: String, folder: String): AlbumFilesResponse =
        withContext(Dispatchers.IO) {
            // Space and folder travel as query parameters on album/files rather than as path
            // segments.
            decode(
                AlbumFilesResponse.serializer(),
                get(api(baseUrl, "album", "files", query = mapOf("space" to space, "folder" to folder))),
            )
        }



    /**
     * Creating an album with a thumbnail uses patientClient; createEmptyAlbum below uses the
     * default client.
     */
    suspend fun createAlbum(baseUrl: String, space: String, folderName: String, thumbnail: String): Unit = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("space", JsonPrimitive(space))
            put("folder_name", JsonPrimitive(folderName))
            put("thumbnail", JsonPrimitive(thumbnail))
        }
        post(api(baseUrl, arrayOf("album", "create")), jsonBody(body), patientClient)
    }

    /**
     * Only the space and folder name are sent.
     */
    suspend fun createEmptyAlbum(baseUrl: String, space: String, folderName: String): Unit = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("space", JsonPrimitive(space))
            put("folder_name", JsonPrimitive(folderName))
        }
        post(api(baseUrl, arrayOf("album", "create-empty")), jsonBody(body))
    }

    /**
     * Platform and transport are fixed values and only the name varies; the device id is the last
     * path segment of a PUT.
     */
    suspend fun registerNotifyDevice(baseUrl: String, deviceId: String, name: String): Unit = withContext(Dispatchers.IO) {
        val body = jsonBody(buildJsonObject {
            put("name", JsonPrimitive(name))
            put("platform", JsonPrimitive("android"))
            put("transport", JsonPrimitive("poll"))
        })
        // The response body is discarded.
        put(api(baseUrl, arrayOf("notify", "devices", deviceId)), body)
    }

    /**
     * The admin calls share /api/admin/users; for patch and delete, the username becomes its own
     * segment.
     */
    suspend fun adminUsers(baseUrl: String): AdminUsersResponse = withContext(Dispatchers.IO) {
        decode(AdminUsersResponse.serializer(), get(api(baseUrl, arrayOf("admin", "users"))))
    }

    /**
     * The body is passed through as given; this method adds no fields.
     */
    suspend fun adminCreateUser(baseUrl: String, body: JsonObject): Unit = withContext(Dispatchers.IO) {
        post(api(baseUrl, arrayOf("admin", "users")), jsonBody(body))
    }

    suspend fun adminPatchUser(baseUrl: String, username: String, body: JsonObject): Unit = withContext(Dispatchers.IO) {
        // A PATCH with the caller's JSON object as the body.
        patch(api(baseUrl, arrayOf("admin", "users", username)), jsonBody(body))
    }

    suspend fun adminDeleteUser(baseUrl: String, username: String): Unit = withContext(Dispatchers.IO) {
        // A DELETE without a body; the response is ignored.
        delete(api(baseUrl, arrayOf("admin", "users", username)))
    }

    /**
     * settings/me is a separate route from the plain settings route used by appSettings.
     */
    suspend fun userSettings(baseUrl: String): UserSettingsData = withContext(Dispatchers.IO) {
        decode(UserSettingsData.serializer(), get(api(baseUrl, arrayOf("settings", "me"))))
    }


    /**
     * The body is sent with PUT, and the reply is decoded as UserSettingsData.
     */
    suspend fun updateUserSettings(baseUrl: String, body: JsonObject): UserSettingsData =
        withContext(Dispatchers.IO) {
            decode(
                UserSettingsData.serializer(),
                put(api(baseUrl, arrayOf("settings", "me")), jsonBody(body)),
            )
        }

    /**
     * The settings route without "me" is decoded as AppSettingsData.
     */
    suspend fun appSettings(baseUrl: String): AppSettingsData =
        withContext(Dispatchers.IO) {
            decode(AppSettingsData.serializer(), get(api(baseUrl, arrayOf("settings"))))
        }

    /**
     * Updates go by POST, unlike user settings, which use PUT; the reply is decoded as
     * AppSettingsData.
     */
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
            // since is omitted when null, and wait when it is zero or negative. With wait=30 the
            // query carries wait=30 and the request goes to patientClient; with wait=0 no wait
            // parameter is sent and the default client is used.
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
            // The read timeout of patientClient is 60 s whatever value wait has.
            decode(NotifyPullResponse.serializer(), get(url, http))
        }

    suspend fun notifyAck(baseUrl: String, deviceId: String, lastId: Long) {
        withContext(Dispatchers.IO) {
            val body = jsonBody(
                buildJsonObject {
                    put("device_id", JsonPrimitive(deviceId))
                    // last_id is sent as a JSON number, not a string.
                    put("last_id", JsonPrimitive(lastId))
                },
            )
            // The response is ignored.
            post(api(baseUrl, arrayOf("notify", "ack")), body)
        }
    }

    suspend fun memories(
        baseUrl: String,
        date: String? = null,
        limit: Int? = null,
    ): MemoriesResponse =
        withContext(Dispatchers.IO) {
            // date and limit are left out of the query when null.
            val url = api(
                baseUrl,
                arrayOf("memories"),
                mapOf(
                    "date" to date,
                    "limit" to limit?.toString(),
                ),
            )
            // Read with the 60 s timeout of patientClient.
            decode(MemoriesResponse.serializer(), get(url, patientClient))
        }

    suspend fun search(
        baseUrl: String,
        q: String,
        space: String = "all",
        limit: Int = 50,
    ): SearchResponse? =
        withContext(Dispatchers.IO) {
            // All three parameters are always sent, with space "all" and limit 50 by default.
            val url = api(
                baseUrl,
                arrayOf("search"),
                mapOf(
                    "q" to q,
                    "space" to space,
                    "limit" to limit.toString(),
                ),
            )
            // runWithCode is used instead of run because the status code matters; 202 counts as
            // success, so it passes fail.
            val (code, text) = runWithCode(Request.Builder().url(url).build())
            // 202 Accepted: no result available yet
            if (code == 202) null else decode(SearchResponse.serializer(), text)
        }

    suspend fun stats(baseUrl: String, space: String = "both"): StatsResponse? =
        withContext(Dispatchers.IO) {
            val url = api(baseUrl, arrayOf("stats"), mapOf("space" to space))
            // Same 202 handling as in search; space defaults to "both".
            val (code, text) = runWithCode(Request.Builder().url(url).build())
            // 202 Accepted: no result available yet
            if (code == 202) null else decode(StatsResponse.serializer(), text)
        }

    suspend fun statsText(baseUrl: String, space: String = "both"): Map<String, TextStats> =
        withContext(Dispatchers.IO) {
            val url = api(baseUrl, arrayOf("stats", "text"), mapOf("space" to space))
            // The whole reply must be a JSON object whose values are objects that fit TextStats.
            val root = json.parseToJsonElement(get(url)).jsonObject
            // Each top-level key is kept as the map key, and its value is decoded separately.
            root.mapValues { json.decodeFromJsonElement(TextStats.serializer(), it.value) }
        }

    // --- Trails --------------------------------------------------------------

    private fun trailsUrl(baseUrl: String, tail: Array<String>, query: Map<String, String?> = emptyMap()): HttpUrl =
        api(baseUrl, arrayOf("trails", *tail), query)

    /**
     * Both trailsUrl overloads take an array on the JVM, so this vararg form needs its own JVM
     * name; it copies the segments into an array and forwards them.
     */
    @JvmName("trailsUrlOfSegments")
    private fun trailsUrl(baseUrl: String, vararg tail: String, query: Map<String, String?> = emptyMap()): HttpUrl =
        trailsUrl(baseUrl, arrayOf(*tail), query)

    suspend fun trailsStatus(baseUrl: String): TrailStatus =
        withContext(Dispatchers.IO) {
            // GET on trails/status.
            decode(TrailStatus.serializer(), get(trailsUrl(baseUrl, arrayOf("status"))))
        }

    suspend fun trailsDay(baseUrl: String, date: String, tzMinutes: Int, thin: Int = 2000): TrailDay =
        withContext(Dispatchers.IO) {
            // The tz offset in minutes and thin (default 2000) are sent as text.
            val url = trailsUrl(baseUrl, arrayOf("day"), mapOf("date" to date, "tz" to tzMinutes.toString(), "thin" to thin.toString()))
            decode(TrailDay.serializer(), get(url))
        }

    suspend fun trailsDays(baseUrl: String, year: Int, month: Int?, tzMinutes: Int): Map<String, Int> =
        withContext(Dispatchers.IO) {
            // A null month is left out of the query; the decoded days map is returned as is.
            val url = trailsUrl(baseUrl, arrayOf("days"), mapOf("year" to year.toString(), "month" to month?.toString(), "tz" to tzMinutes.toString()))
            decode(TrailDays.serializer(), get(url)).days
        }

    suspend fun trailsPlaces(baseUrl: String, limit: Int = 100): List<TrailPlace> =
        withContext(Dispatchers.IO) {
            // Only limit is sent, 100 by default.
            val url = trailsUrl(baseUrl, arrayOf("places"), mapOf("limit" to limit.toString()))
            decode(TrailPlacesResponse.serializer(), get(url)).places
        }

    suspend fun setTrailsPlaceName(
        baseUrl: String,
        source: String,
        placeRef: String,
        name: String?,
    ): TrailPlaceName =
        withContext(Dispatchers.IO) {
            val payload = buildJsonObject {
                put("source", JsonPrimitive(source))
                put("place_ref", JsonPrimitive(placeRef))
                // A null or blank name is sent as an explicit JSON null rather than left out, e.g.
                // "  " gives "name":null.
                put("name", name?.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            // The PUT reply is decoded as TrailPlaceName.
            decode(TrailPlaceName.serializer(), put(trailsUrl(baseUrl, arrayOf("places", "name")), jsonBody(payload)))
        }

    /** Spatial heatmap aggregation. [year] takes precedence over [from]/[to]. */
    suspend fun trailsHeatmap(
        baseUrl: String,
        year: Int?,
        from: Long?,
        to: Long?,
        cell: Double,
    ): TrailHeatmap = withContext(Dispatchers.IO) {
        // With year set, from and to are ignored. Otherwise a missing from becomes 0 and a missing
        // to becomes the current time in seconds: 5,000,123 ms from currentTimeMillis gives
        // "5000".
        val range = if (year != null) mapOf("year" to year.toString()) else mapOf(
            "from" to (from ?: 0L).toString(),
            "to" to (to ?: (System.currentTimeMillis() / 1000L)).toString(),
        )
        // cell is added to either range and printed as a Double, e.g. 0.01 or 1.0.
        val url = trailsUrl(baseUrl, "heatmap", query = range + ("cell" to cell.toString()))
        // Read with the 60 s timeout of patientClient.
        decode(TrailHeatmap.serializer(), get(url, patientClient))
    }

    /** Ruft "derive" auf, mit Datum und Zeitzonen-Offset, falls ein Datum gesetzt ist. */
    suspend fun trailsDerive(
        baseUrl: String,
        date: String? = null,
        tzMinutes: Int = 0,
    ): TrailDeriveResponse = withContext(Dispatchers.IO) {
        // tz goes along only with a date; without a date no parameters are sent and tzMinutes is
        // ignored.
        val params = if (date != null) mapOf("date" to date, "tz" to tzMinutes.toString())
                     else emptyMap()
        val url = trailsUrl(baseUrl, arrayOf("derive"), params)
        // An empty-body POST on longRunClient, whose read timeout is 15 minutes.
        decode(TrailDeriveResponse.serializer(), post(url, http = longRunClient))
    }

    /** Liefert alle Trails-Devices. */
    suspend fun trailsDevices(baseUrl: String): List<TrailDevice> = withContext(Dispatchers.IO) {
        // GET on trails/devices; only the devices list is returned.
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
        // The new device's id and name go in the body of a POST to trails/devices.
        val text = post(trailsUrl(baseUrl, arrayOf("devices")), body)
        decode(TrailDeviceCreated.serializer(), text)
    }

    /** Löscht ein Trails-Device. */
    suspend fun trailsDeleteDevice(baseUrl: String, deviceId: String): Unit = withContext(Dispatchers.IO) {
        // The device id is a path segment of the DELETE.
        delete(trailsUrl(baseUrl, arrayOf("devices", deviceId)))
    }

    /** Listet alle Trails-Quellen. */
    suspend fun trailsSources(baseUrl: String): List<TrailSource> = withContext(Dispatchers.IO) {
        // GET on trails/sources; only the sources list is returned.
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
            // confirm carries the same value as source, so the body always repeats the source
            // name.
            put("confirm", JsonPrimitive(source))
            if (from != null && to != null) {
                put("from", JsonPrimitive(from))
                put("to", JsonPrimitive(to))
            }
        })
        // Like derive and export, this uses longRunClient rather than the default client.
        post(trailsUrl(baseUrl, arrayOf("sources", "delete")), body, longRunClient)
    }

    /** Liefert den Archiv-Status. */
    suspend fun trailsArchive(baseUrl: String): TrailArchiveResponse = withContext(Dispatchers.IO) {
        // GET on trails/archive, decoded as TrailArchiveResponse.
        decode(TrailArchiveResponse.serializer(),
            get(trailsUrl(baseUrl, arrayOf("archive"))))
    }

    /**
     * Stößt den Export an und liefert den Wert von "count" aus der Antwort (0, wenn er fehlt).
     */
    suspend fun trailsRebuildArchive(baseUrl: String, all: Boolean = true): Int =
        withContext(Dispatchers.IO) {
            // all maps to "1" or "0".
            val url = trailsUrl(baseUrl, arrayOf("export"),
                mapOf("all" to if (all) "1" else "0"))
            // An empty POST on longRunClient.
            val text = post(url, http = longRunClient)
            // count is read as text and parsed: 12 or "12" give 12, while "12.5" gives 0, just as
            // a missing key does.
            json.parseToJsonElement(text).jsonObject["count"]
                ?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        }


    // ── Trails: Datei-/ZIP-URLs ─────────────────────────────────────────

    fun trailsArchiveFileUrl(baseUrl: String, name: String): String =
        trailsUrl(baseUrl, "archive", name).toString()

    /**
     * A null from or to is dropped from the query; the values are passed through as strings.
     */
    fun trailsArchiveZipUrl(baseUrl: String, from: String? = null, to: String? = null): String =
        trailsUrl(baseUrl, "archive.zip", query = mapOf("from" to from, "to" to to)).toString()

    /**
     * format, date and tz are always sent.
     */
    fun trailsExportDayUrl(baseUrl: String, date: String, tzMinutes: Int, format: String): String =
        trailsUrl(
            baseUrl, "export",
            query = mapOf("format" to format, "date" to date, "tz" to tzMinutes.toString()),
        ).toString()

    /** Streamt Bytes einer GET-URL direkt in [sink] und schließt ihn; liefert die Anzahl Bytes. */
    suspend fun downloadStream(url: String, sink: OutputStream): Long =
        withContext(Dispatchers.IO) {
            // Called directly on longRunClient, bypassing run, so the body is never loaded as a
            // whole and an error response is not parsed by fail.
            val resp = longRunClient.newCall(Request.Builder().url(url).build()).execute()
            resp.use { r ->
                if (!r.isSuccessful) throw MpdHttpException(r.code, "HTTP ${r.code}")
                // copyTo returns the number of bytes copied, which becomes the result; a missing
                // body raises an IOException with a localized message.
                sink.use { out -> r.body?.byteStream()?.copyTo(out) ?: throw IOException(Texte.t(Res.string.api_err_empty_response)) }
            }
        }

    // ── Freigaben ───────────────────────────────────────────────────────

    suspend fun shareList(baseUrl: String, space: String, album: String): List<ShareEntry> =
        withContext(Dispatchers.IO) {
            // The album name goes as album_name.
            val url = api(baseUrl, "share", "list", query = mapOf("space" to space, "album_name" to album))
            decode(ShareListResponse.serializer(), get(url)).shares
        }

    suspend fun shareCreate(
        baseUrl: String, space: String, album: String,
        file: String? = null, expiresDays: Int? = null,
    ): ShareCreated = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("space", JsonPrimitive(space))
            put("album_name", JsonPrimitive(album))
            // file and expires_days are added only when non-null.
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
        // The response is ignored; the following Unit makes the function return Unit.
        post(api(baseUrl, "share", "revoke"), jsonBody(body))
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
            if (!toName.isNullOrBlank()) put("to_name", JsonPrimitive(toName))
            if (!personalMessage.isNullOrBlank()) put("personal_message", JsonPrimitive(personalMessage))
        }
        // The mail request uses the 60 s read timeout of patientClient.
        post(api(baseUrl, "share", "send-email"), jsonBody(body), http = patientClient)
        Unit
    }

    // -- Contributor links ---------------------------------------------

    /** GET contacts: other accounts available as sharing targets. */
    suspend fun contacts(baseUrl: String): List<ShareContact> = withContext(Dispatchers.IO) {
        // GET on contacts; only the contacts list is returned.
        decode(ContactsResponse.serializer(), get(api(baseUrl, arrayOf("contacts")))).contacts
    }

    /** GET contrib/list */
    suspend fun contribList(baseUrl: String): List<ContribEntry> =
        withContext(Dispatchers.IO) {
            // Only the contribs list of the reply is returned.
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
        // All four values are sent, the two numbers as JSON numbers.
        decode(ContribCreated.serializer(), post(api(baseUrl, arrayOf("contrib", "create")), body))
    }

    /** POST contrib/revoke {"token_hash": "..."} */
    suspend fun contribRevoke(baseUrl: String, tokenHash: String) {
        withContext(Dispatchers.IO) {
            // Only the token hash identifies the link to revoke.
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
        // The error body may be HTML or empty; a parse failure gives null, so the HTTP error is
        // still reported.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        // str gives null for a missing key or a non-primitive value, since jsonPrimitive throws on
        // objects and arrays and runCatching absorbs it.
        fun str(k: String) = runCatching { obj?.get(k)?.jsonPrimitive?.content }.getOrNull()

        val code = str("code")
        // The hook runs before the exception is thrown, so it fires even when the caller catches
        // the error.
        if (code == "must_change_password") onMustChangePassword?.invoke()

        // Without a "detail" text the message is "HTTP <status>", e.g. "HTTP 500".
        val e = MpdHttpException(status, str("detail") ?: "HTTP $status", code)
        // A 404 with {"detail":"Not Found"} on /api/memories makes routeMissing true and calls
        // onModuleMissing("memories"); a 404 on /api/album/... maps to no module key, so no hook
        // is called.
        if (e.routeMissing) moduleKeyForPath(req.url.encodedPath)?.let { onModuleMissing?.invoke(it) }
        // fail is declared Nothing, so callers such as run can treat the failure branch as never
        // returning.
        throw e
    }

    /** Runs the request on the given client and returns the status code together
     *  with the body. Throws on transport error. */
    private fun runWithCode(req: Request, http: OkHttpClient = client): Pair<Int, String> =
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The body is read fully before the status is checked, so fail gets the error text;
            // use closes the response on both paths.
            if (!resp.isSuccessful) fail(resp.code, body, req)
            // Successful codes, including 202, come back together with the body.
            resp.code to body
        }

    private fun run(req: Request, http: OkHttpClient = client): String =
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Same check as in runWithCode; on success only the body is returned.
            if (!resp.isSuccessful) fail(resp.code, body, req)
            body
        }

    /** Reads the server certificate of [baseUrl]. */
    suspend fun fetchServerCert(baseUrl: String): CertInfo =
        withContext(Dispatchers.IO) { loadServerCert(baseUrl) }

    /** Reads the leaf certificate over TLS without checking it, so the user can look at it and trust it. */
    private fun loadServerCert(baseUrl: String): CertInfo {
        // An unparseable address gives the same localized message as apiUrl.
        val url = baseUrl.toHttpUrlOrNull() ?: throw IOException(Texte.t(Res.string.api_err_invalid_address))
        // This trust manager accepts any chain, so the handshake completes for certificates the
        // system would reject; it is used only for this one socket.
        val acceptAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(acceptAll), null) }
        // Opens a TLS socket directly to the host and port; HttpUrl supplies the scheme's default
        // port (443 for https) when baseUrl names none.
        val cert = (sslContext.socketFactory.createSocket(url.host, url.port) as SSLSocket).use { socket ->
            socket.soTimeout = 15_000
            // The handshake is started explicitly, so the peer certificates are available before
            // any data is sent.
            socket.startHandshake()
            // The first peer certificate is the server's leaf, the same one the trust manager
            // pins.
            socket.session.peerCertificates.first() as X509Certificate
        }
        val hex = sha256Hex(cert.encoded)
        // fingerprintDisplay groups the hex in pairs, so "ab12cd" becomes "AB:12:CD"; validUntil
        // keeps only the UTC date part of notAfter, before 'T'.
        return CertInfo(
            sha256 = hex,
            fingerprintDisplay = hex.uppercase().chunked(2).joinToString(":"),
            subject = cert.subjectX500Principal.name,
            validUntil = cert.notAfter.toInstant().toString().substringBefore('T'),
        )
    }

    /**
     * These helpers need no instance: hashing, and building encoded paths relative to the server
     * root without a base URL.
     */
    companion object {
        /** SHA-256 hash (hex) of a byte array, delegating to the util helper. */
        fun sha256Hex(data: ByteArray): String = de.mivano.mpd.util.sha256Hex(data, true)

        /**
         * A URL is built only to use OkHttp's path-segment encoding; callers use its encodedPath
         * and never its scheme or host.
         */
        private fun encodedUrl(vararg segments: String): HttpUrl =
            HttpUrl.Builder().scheme("http").host("x").apply {
                // Each value becomes exactly one encoded segment.
                segments.forEach { addPathSegment(it) }
            }.build()

        /** Path (+query) for /api/thumbnail/<space>/<album>/<file>?size=<size>. */
        fun thumbnailPath(space: String, album: String, file: String, size: String): String {
            // Space "s", album "Trip 1", file "x.jpg" and size "400" give
            // "/api/thumbnail/s/Trip%201/x.jpg?size=400"; size is appended without encoding.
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

    /**
     * Flags read from a file deletion reply; both are false when the server omits them.
     */
    data class DeleteResult(val wasThumbnail: Boolean, val removedFromJson: Boolean)
}
