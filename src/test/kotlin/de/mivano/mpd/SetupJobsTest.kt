/*
 * Drives the setup-screen jobs of AppViewModel against a StubServer that keeps its data in a
 * per-test temporary directory: trusting a self-signed certificate, a created user's forced
 * password change, logout, and an unusable address. Each test builds its view models on the UI
 * thread through onMain. It then polls their state with waitFor, because login and the other jobs
 * finish asynchronously.
 */
package de.mivano.mpd

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.api_err_invalid_address
import de.mivano.mpd.shared.res.err_server_unreachable_cause
import de.mivano.mpd.state.Texte
import de.mivano.mpd.stub.StubServer
import de.mivano.mpd.ui.createUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.prefs.Preferences
import androidx.compose.runtime.mutableStateOf

/** The Setup screen's jobs (CODE-MAP 1, 2, 5, 6 and logout) through AppViewModel against the replacement server. */
class SetupJobsTest {
    /**
     * JUnit supplies a new empty directory for each test, which the stub server uses as its data
     * directory.
     */
    @TempDir lateinit var daten: File
    /**
     * Nullable because one test never starts a server, so stop uses a safe call.
     */
    private var server: StubServer? = null

    /**
     * Empties and flushes this preferences node so that values stored under it by an earlier test
     * do not carry over.
     */
    @BeforeEach
    fun leer() = Preferences.userRoot().node("de/mivano/mpd").run { clear(); flush() }

    @AfterEach
    fun stop() { server?.stop() }

    /**
     * Starts the stub with a known admin account and keeps it in server so the stop method after
     * the test shuts it down.
     */
    private fun start(https: Boolean = false) = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123", https = https).also { server = it }

    /** A fresh start without a stored session (one store for all view models here) that signs in. */
    private fun login(url: String, user: String, pw: String): AppViewModel = onMain {
        // Clears any stored session first, so the new view model does not restore the login made
        // earlier in the same test.
        DesktopPlattform().settings.clearSession()
        // The address and credentials are assigned before login() is called on them; the result is
        // returned at once, before the login has finished.
        AppViewModel(DesktopPlattform()).apply { serverUrl = url; username = user; password = pw; login() }
    }

    @Test
    fun selfSignedCertificateIsShownTrustedAndTheLoginGoesOn() {
        val s = start(https = true)
        val vm = login(s.baseUrl, "admin", "geheim-123")
        // Over HTTPS the login pauses until the user decides about the certificate, which shows up
        // as pendingCert.
        waitFor("certificate") { vm.pendingCert != null }
        assertEquals(s.certSha256, vm.pendingCert!!.sha256)
        onMain { vm.trustPendingCert() }
        waitFor("login") { vm.state is AppState.LoggedIn }
        // Trusting stores the certificate's SHA-256 fingerprint in the settings, matching the one
        // the stub reports.
        assertEquals(s.certSha256, vm.plattform.settings.trustedCertSha256)
    }

    @Test
    fun createdUserMustChangeThePasswordFirst() {
        val s = start()
        val admin = login(s.baseUrl, "admin", "geheim-123")
        waitFor("admin") { admin.state is AppState.LoggedIn }
        onMain {
            // Runs createUser through the users state as the screen would, with form fields for
            // user "neu", password "start-123", role "editor" and an empty display name.
            admin.users.op({ base -> createUser(admin, mutableStateOf("neu"), mutableStateOf("start-123"), mutableStateOf("editor"), mutableStateOf(""), base) })
        }
        // The user list is reloaded after the operation; the test waits until it contains "neu".
        waitFor("user list") { admin.users.list?.users?.any { it.username == "neu" } == true }

        // Signing in with the starter password set by the admin.
        val vm = login(s.baseUrl, "neu", "start-123")
        waitFor("forced change") { vm.state is AppState.MustChangePassword }
        // The callback passed to change runs refreshAfterPasswordChange, which takes the view
        // model from MustChangePassword to LoggedIn.
        onMain { vm.passwordChange.change("start-123", "mein-eigenes-pw") { vm.refreshAfterPasswordChange() } }
        waitFor("logged in") { vm.state is AppState.LoggedIn }
        assertNull(vm.passwordChange.error)
        // The role chosen at creation survives the password change.
        assertEquals("editor", (vm.state as AppState.LoggedIn).who.role)
    }

    @Test
    fun logoutReturnsToSetupAndEndsTheSession() {
        val s = start()
        val vm = login(s.baseUrl, "admin", "geheim-123")
        waitFor("login") { vm.state is AppState.LoggedIn }
        onMain { vm.logout() }
        // Also waits until busy is false, so that the assertion on the session does not run before
        // logout has finished.
        waitFor("setup") { vm.state == AppState.Setup && !vm.busy }
        assertNull(vm.plattform.settings.session())
        // A fresh start finds no session to restore.
        assertEquals(AppState.Setup, onMain { AppViewModel(DesktopPlattform()) }.state)
    }

    @Test
    fun anAddressThatCannotBeAServersShowsTheCodesMessage() {
        // No server is started here; the address is not a valid URL, so the request fails before
        // any connection.
        val vm = login("kein server", "admin", "x")
        waitFor("error") { vm.error != null && !vm.busy }
        // The shown error nests the invalid-address text inside the unreachable-server template,
        // both resolved through Texte.
        assertEquals(Texte.t(Res.string.err_server_unreachable_cause, Texte.t(Res.string.api_err_invalid_address)), vm.error)
        // A failed login leaves the view model on the setup screen.
        assertEquals(AppState.Setup, vm.state)
    }
}
