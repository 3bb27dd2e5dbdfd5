/*
 * Runs MpdApi end to end against a StubServer that each test starts on a free port with a
 * temporary data folder. Every test reads its settings from a Preferences node that is removed
 * first. A new SettingsStore over that node sees only what an earlier MpdApi actually stored, just
 * as after a restart. The tests cover login and whoami, the onModuleMissing and
 * onMustChangePassword callbacks, and pinned versus system-trusted certificates for the HTTPS
 * stub. The started server is kept in a field so stoppen can stop it after each test, including a
 * failing one.
 */
package de.mivano.mpd.api

import de.mivano.mpd.data.DesktopAblage
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.stub.StubServer
import java.io.File
import java.util.prefs.Preferences
import javax.net.ssl.SSLException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MpdApiTest {
    private val node = "de/mivano/mpd/test-api"
    /**
     * A getter, so each read builds a new SettingsStore over the same node; assertions then see
     * persisted values, not state one instance holds in memory.
     */
    private val settings get() = SettingsStore(DesktopAblage(node))
    private var server: StubServer? = null

    @TempDir
    lateinit var daten: File

    @BeforeEach
    fun leeren() = Preferences.userRoot().node(node).removeNode()

    @AfterEach
    fun stoppen() { server?.stop() }

    /**
     * Port 0 lets the stub choose a free port, and baseUrl then carries the real one; keeping the
     * instance in server lets stoppen shut it down.
     */
    private fun start(https: Boolean = false, modules: List<String>? = null) =
        StubServer.start(0, daten, "admin", "admin-passwort", https, modules).also { server = it }

    @Test
    fun `login keeps session and bearer in the settings, and whoami answers the user`() = runBlocking {
        val base = start().baseUrl
        MpdApi(settings).login(base, "admin", "admin-passwort")

        // Read through a fresh store after login, so both credentials must really have been
        // written to the preferences.
        val nachStart = settings
        assertNotNull(nachStart.session())
        assertNotNull(nachStart.bearerToken())
        val me = MpdApi(nachStart).whoami(base)
        assertEquals("admin" to "admin", me.user to me.role)
    }

    @Test
    fun `a missing plus-module route reports its module, an app 404 on a module route does not`() = runBlocking {
        // Only "trails" is enabled, so tours routes are missing while trails routes exist.
        val base = start(modules = listOf("trails")).baseUrl
        val api = MpdApi(settings)
        val fehlend = mutableListOf<String>()
        api.onModuleMissing = { fehlend += it }
        api.login(base, "admin", "admin-passwort")

        // The failing tours call must report its module exactly once through the callback.
        assertFailsWith<MpdHttpException> { api.tours(base) }
        assertEquals(listOf("tours"), fehlend)

        // An unknown device gives a 404 from an enabled module's route; it still throws but must
        // not add to the list, which stays at the single "tours".
        val e = assertFailsWith<MpdHttpException> { api.trailsDeleteDevice(base, "kein-geraet") }
        assertEquals(404, e.code)
        assertEquals(listOf("tours"), fehlend)
    }

    @Test
    fun `an error with code must_change_password calls its callback`() = runBlocking {
        val base = start().baseUrl
        val api = MpdApi(settings)
        var aufrufe = 0
        api.onMustChangePassword = { aufrufe++ }
        api.login(base, "admin", "admin-passwort")
        // Creating the user as admin must not trigger the callback; only the new user's first call
        // with the start password fails with ERR_MUST_CHANGE_PASSWORD and counts one.
        api.adminCreateUser(base, buildJsonObject {
            put("username", JsonPrimitive("anna"))
            put("password", JsonPrimitive("start-passwort"))
            put("role", JsonPrimitive("editor"))
        })
        assertEquals(0, aufrufe)

        api.login(base, "anna", "start-passwort")
        val e = assertFailsWith<MpdHttpException> { api.albums(base) }
        assertEquals(ERR_MUST_CHANGE_PASSWORD, e.errorCode)
        assertEquals(1, aufrufe)
    }

    @Test
    fun `a self-signed certificate is refused under another pin and accepted once its own is trusted`() = runBlocking {
        val s = start(https = true)
        val store = settings
        // With a pinned fingerprint other than the server's, the TLS handshake is rejected and
        // login throws SSLException.
        store.trustedCertSha256 = "00".repeat(32)
        val api = MpdApi(store)
        assertFailsWith<SSLException> { api.login(s.baseUrl, "admin", "admin-passwort") }

        // As the login screen does: fetch the certificate, trust its fingerprint, log in again.
        val cert = api.fetchServerCert(s.baseUrl)
        assertEquals(s.certSha256, cert.sha256)
        store.trustedCertSha256 = cert.sha256
        api.login(s.baseUrl, "admin", "admin-passwort")
        assertEquals("admin", api.whoami(s.baseUrl).user)
    }

    @Test
    fun `a certificate the system trusts passes without a pin`() = runBlocking {
        val s = start(https = true)
        // Points the JVM's default trust store at the stub's own keystore, so its certificate is
        // trusted by the system while no pin is stored.
        System.setProperty("javax.net.ssl.trustStore", File(daten, "server/tls.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "mpd-stub")
        try {
            val api = MpdApi(settings)
            api.login(s.baseUrl, "admin", "admin-passwort")
            assertEquals("admin", api.whoami(s.baseUrl).user)
        } finally {
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
