package de.mivano.mpd.api

import de.mivano.mpd.data.SettingsStore
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Client für das JSON-API des MPD-Servers. */
class MpdApi(private val settings: SettingsStore) {

    private val json = Json { ignoreUnknownKeys = true }

    /** Wird aufgerufen, wenn der Server eine Passwortänderung verlangt. */
    var onMustChangePassword: (() -> Unit)? = null

    /** Wird mit dem Namen eines Server-Moduls aufgerufen, das fehlt. */
    var onModuleMissing: ((String) -> Unit)? = null

    // Hält das Session-Cookie im SettingsStore statt nur im Speicher.
    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val c = cookies.firstOrNull { it.name == "mpd_session" } ?: return
            // A session cookie that has already expired on arrival clears the stored session
            // instead of saving it.
            if (c.expiresAt <= System.currentTimeMillis()) settings.clearSession()
            else settings.saveSession(c.value, c.expiresAt)
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val (v, exp) = settings.session() ?: return emptyList()
            // An expired session sends no cookie but stays in the store.
            if (exp <= System.currentTimeMillis()) return emptyList()
            // Only the value and expiry are stored, so the cookie is rebuilt for the host of each
            // request, with path "/".
            return listOf(
                Cookie.Builder().name("mpd_session").value(v).domain(url.host).path("/").build(),
            )
        }
    }

    /** Systemweite Zertifikatsprüfung als Grundlage. */
    private val systemTrust: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init(null as KeyStore?)
        // first throws if the platform offers no X509TrustManager.
        factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    /**
     * Prüft zuerst über den System-Trust-Store. Schlägt das fehl, wird das Server-Zertifikat
     * nur akzeptiert, wenn sein SHA-256 dem gespeicherten Fingerprint entspricht.
     */
    private val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            systemTrust.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                systemTrust.checkServerTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                // Fingerprint-Pinning für das Endzertifikat der Kette
                val pinned = settings.trustedCertSha256
                // Only the leaf certificate is compared, and only after the system check has
                // failed. With no stored fingerprint, or a mismatch, the original system error is
                // rethrown.
                if (pinned == null || sha256Hex(chain[0].encoded) != pinned) throw e
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrust.acceptedIssuers
    }

    /**
     * HTTP-Client mit Session-Cookie und eigenem TrustManager (s.o.); bei der Hostnamen-Prüfung
     * gilt ersatzweise der Fingerprint des Server-Zertifikats.
     */
    private val client by lazy {
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered.
            init(null, arrayOf<TrustManager>(trustManager), null)
        }
        // Hostnamen-Prüfung: Standardprüfung, sonst Fingerprint des Server-Zertifikats.
        val fallbackVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            // Hängt ein gespeichertes Bearer-Token an jede Anfrage.
            .addInterceptor { chain ->
                val token = settings.bearerToken()
                // Without a token the request is passed on unchanged. With one, header() replaces
                // any Authorization header already set.
                val request = if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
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

    private val jsonType = "application/json".toMediaType()

    private fun jsonBody(obj: JsonObject) = obj.toString()
        .toRequestBody(jsonType)

    /** JSON-Body aus bereits serialisiertem Text. */
    private fun jsonBody(text: String) = text
        .toRequestBody(jsonType)

    /**
     * This is an explicit zero-length body with no content type, because OkHttp needs a body for
     * POST.
     */
    private fun emptyBody() = ByteArray(0)
        .toRequestBody(contentType = null, byteCount = 0, offset = 0)

    /** Baut die API-URL aus Pfadsegmenten und Query-Parametern. */
    private fun api(baseUrl: String, vararg segments: String, query: Map<String, String> = emptyMap()) =
        apiUrl(baseUrl, segments.toList(), query)

    private fun get(url: HttpUrl, http: OkHttpClient = client): String =
        run(Request.Builder().url(url).build(), http)

    private fun post(url: HttpUrl, body: RequestBody = emptyBody(), http: OkHttpClient = client): String =
        run(Request.Builder().url(url).post(body).build(), http)

    private fun put(url: HttpUrl, body: RequestBody): String =
        run(Request.Builder().url(url).put(body).build())

    private fun patch(url: HttpUrl, body: RequestBody): String =
        run(Request.Builder().url(url).patch(body).build())

    private fun delete(url: HttpUrl, body: RequestBody? = null): String =
        run(Request.Builder().url(url).delete(body).build())

    private fun <T> decode(serializer: KSerializer<T>, text: String): T =
        json.decodeFromString(serializer, text)

    /** Client mit längerer Leseuhr (60 s). */
    private val patientClient by lazy {
        // newBuilder shares the connection pool, interceptor, cookie jar and TLS setup with
        // client. Only the read timeout differs.
        client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
    }

    /** Client mit sehr langer Leseuhr (15 min) für lang laufende Aufrufe. */
    private val longRunClient by lazy {
        client.newBuilder().readTimeout(15, TimeUnit.MINUTES).build()
    }

    // ── Session / Account ──────────────────────────────────────────────

    suspend fun login(baseUrl: String, username: String, password: String) {
        // The OkHttp calls block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val body = jsonBody(
                json.encodeToString(LoginRequest.serializer(), LoginRequest(username, password)),
            )
            val response = decode(LoginResponse.serializer(), post(api(baseUrl, "login"), body))
            // expiresIn is in seconds. For example, 3600 is stored as now + 3,600,000 ms. If the
            // response has no token, nothing is saved.
            response.token?.let { token ->
                settings.saveBearer(token, System.currentTimeMillis() + response.expiresIn * 1000)
            }
        }
    }

    /** Auth-Header für Anfragen außerhalb dieses Clients: Bearer-Token, sonst gültiges Session-Cookie. */
    fun authHeaders(): Map<String, String> {
        // A bearer token takes precedence. The session cookie is used only if it has not expired
        // yet.
        settings.bearerToken()?.let { return mapOf("Authorization" to "Bearer $it") }
        settings.session()?.let { (value, expiresAt) ->
            if (expiresAt > System.currentTimeMillis()) return mapOf("Cookie" to "mpd_session=$value")
        }
        // Neither credential is available, so no header is added.
        return emptyMap()
    }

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
            post(api(baseUrl, "account", "change-password"), body)
        }
    }
}
