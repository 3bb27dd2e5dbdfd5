/*
 * Tests user administration, app and user settings, theme, language and alert banners through
 * AppViewModel against a StubServer started fresh before each test. Setup clears the preferences
 * node, starts the stub and signs in as admin. Each extra login clears the shared stored session
 * first, so the latest login owns it. User operations go through UsersState.op, whose completion
 * callback the op helper turns into the error text or null. Tests then read the reloaded list.
 */
package de.mivano.mpd

import androidx.compose.runtime.mutableStateOf
import de.mivano.mpd.stub.StubServer
import de.mivano.mpd.ui.DesktopSystemDienste
import de.mivano.mpd.ui.changePassword
import de.mivano.mpd.ui.createUser
import de.mivano.mpd.ui.deleteUser
import de.mivano.mpd.ui.setDisplayName
import de.mivano.mpd.ui.setRole
import de.mivano.mpd.ui.theme.MpdThemeId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Locale
import java.util.prefs.Preferences

/** Users, settings and notifications (CODE-MAP jobs 66–76) through AppViewModel against the replacement server. */
class UsersSettingsTest {
    /**
     * New per test and handed to the stub as its data directory.
     */
    @TempDir lateinit var daten: File
    /**
     * Set in start before each test, so every test may use it without null checks.
     */
    private lateinit var server: StubServer
    private lateinit var vm: AppViewModel

    @BeforeEach
    fun start() {
        // Must run before the server starts and the admin logs in, so nothing from earlier tests
        // stays in the shared store.
        Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() }
        server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123")
        // The admin view model that most tests act through.
        vm = login("admin", "geheim-123")
    }

    @AfterEach
    fun stop() = server.stop()

    /** A fresh start that signs in as [user]; the stored session (one store for all) is then [user]'s. */
    private fun login(user: String, pw: String): AppViewModel = onMain {
        // Clears the stored session so that the new view model starts unsigned rather than
        // restoring the previous login.
        DesktopPlattform().settings.clearSession()
        // The view model is built and its login started in the same UI-thread block; the trailing
        // also then waits for either signed-in state of this user.
        AppViewModel(DesktopPlattform()).apply { serverUrl = server.baseUrl; username = user; password = pw; login() }
    }.also { v ->
        waitFor("login of $user") { ((v.state as? AppState.LoggedIn)?.who ?: (v.state as? AppState.MustChangePassword)?.who)?.user == user }
    }

    /** Runs [op] through UsersState.op as the screen does and returns what it reports. */
    private fun op(v: AppViewModel = vm, op: suspend (String) -> Unit): String? {
        // Set by the completion callback; waitFor reads it on the UI thread.
        var done = false
        // Stays null when the operation succeeded, otherwise it holds the reported text.
        var fehler: String? = null
        // op receives the body and a completion callback that receives the error or null.
        onMain { v.users.op(op) { fehler = it; done = true } }
        waitFor("users op") { done }
        return fehler
    }

    /**
     * list!! throws if the list was never loaded; a missing user yields null.
     */
    private fun user(name: String) = vm.users.list!!.users.firstOrNull { it.username == name }

    /**
     * The name is given as " anna " with spaces, yet the user is later found as "anna", so
     * creation trims it.
     */
    private fun anna() = op { createUser(vm, mutableStateOf(" anna "), mutableStateOf("start-123"), mutableStateOf("viewer"), mutableStateOf("Anna"), it) }

    @Test
    fun listShowsEveryUserAndSelf() {
        // The list is loaded explicitly here because no user operation has run yet.
        onMain { vm.users.load() }
        waitFor("list") { vm.users.list != null }
        assertEquals("admin", vm.users.list!!.self)
        // Besides admin, the stub has a second account, mpd-demo.
        assertEquals(listOf("admin", "mpd-demo"), vm.users.list!!.users.map { it.username })
    }

    @Test
    fun createdUserIsListed() {
        // Null means the operation reported no error.
        assertNull(anna())
        assertEquals("Anna", user("anna")!!.displayName)
        assertEquals("viewer", user("anna")!!.role)
    }

    @Test
    fun roleAndDisplayNameChange() {
        anna()
        assertNull(op { setRole(vm, user("anna")!!, "editor", it) })
        // "  Anna B. " is stored as "Anna B.", so the display name is trimmed too.
        assertNull(op { setDisplayName(vm, user("anna")!!, mutableStateOf("  Anna B. "), it) })
        assertEquals("editor", user("anna")!!.role)
        assertEquals("Anna B.", user("anna")!!.displayName)
    }

    @Test
    fun passwordSetByTheAdminIsTheNewStarterPassword() {
        anna()
        // A password set by the admin counts as a starter password, so signing in with it lands in
        // MustChangePassword.
        assertNull(op { changePassword(vm, "anna", mutableStateOf("zweiter-start-1"), it) })
        assertTrue(login("anna", "zweiter-start-1").state is AppState.MustChangePassword)
    }

    @Test
    fun deletedUserIsGoneAndTheServerRefusesSelfDeletion() {
        anna()
        // After deletion the reloaded list no longer has anna.
        assertNull(op { deleteUser(vm, "anna", it) })
        assertNull(user("anna"))
        // The server's own refusal text comes back unchanged as the error.
        assertEquals("You cannot delete yourself", op { deleteUser(vm, "admin", it) })
    }

    @Test
    fun forANonAdminTheServersRefusalIsTheErrorText() {
        // The demo account signs in with its name as password.
        val demo = login("mpd-demo", "mpd-demo")
        // Even with an empty body, op reports the server's refusal, and the list stays null.
        assertEquals("Admins only", op(demo) {})
        assertNull(demo.users.list)
    }

    @Test
    fun appSettingChangedIsWhatTheServerAnswers() {
        var done = false
        // Sends only share_enabled=false; the callback's null argument marks success.
        onMain { vm.updateAppSettings(buildJsonObject { put("share_enabled", JsonPrimitive(false)) }) { done = it == null } }
        waitFor("update") { done }
        assertFalse(vm.appSettings!!.shareEnabled)
        // Also checks the server's own copy through the api directly, off the UI thread.
        assertFalse(runBlocking { vm.api.appSettings(server.baseUrl) }.shareEnabled)
    }

    @Test
    fun userSettingsLoadAfterAChange() {
        var done = false
        // The scope is saved on the server for this user.
        onMain { vm.setMemoriesScope("personal") { done = it == null } }
        waitFor("scope") { done }
        // A new view model signs in again, so the value must come back from the server rather than
        // from memory.
        val neu = login("admin", "geheim-123")
        onMain { neu.loadUserSettings() }
        waitFor("user settings") { neu.userSettings != null }
        assertEquals("personal", neu.userSettings!!.memoriesScope)
    }

    @Test
    fun themeStaysAfterARestart() {
        // A theme set on one view model is read back by a freshly built one, so it is stored
        // locally.
        onMain { vm.setTheme(MpdThemeId.SEPIA) }
        assertEquals(MpdThemeId.SEPIA, onMain { AppViewModel(DesktopPlattform()) }.themeId)
    }

    @Test
    fun hiddenTimelineFoldersStayAfterARestart() {
        // Both buckets are kept together in the stored set.
        onMain { vm.toggleTimelineBucket("Camera"); vm.toggleTimelineBucket("WhatsApp") }
        assertEquals(setOf("Camera", "WhatsApp"), onMain { AppViewModel(DesktopPlattform()) }.timelineHiddenBuckets)
    }

    @Test
    fun languageSwitchesBetweenGermanAndEnglishAndIsStored() {
        // The default locale is process-wide, so it is saved here and restored in finally.
        val vorher = Locale.getDefault()
        try {
            // Starting from English, the first toggle goes to German and the second back to
            // English.
            Locale.setDefault(Locale.ENGLISH)
            val dienste = DesktopSystemDienste(vm.plattform.settings)
            dienste.toggleSprache()
            // A toggle changes the service's language, the default locale and the stored
            // appLanguage all together.
            assertEquals(listOf("de", "de", "de"), listOf(dienste.sprache, Locale.getDefault().language, vm.plattform.settings.appLanguage))
            dienste.toggleSprache()
            assertEquals(listOf("en", "en", "en"), listOf(dienste.sprache, Locale.getDefault().language, vm.plattform.settings.appLanguage))
        } finally {
            // Resets the stored language so later tests start without it.
            vm.plattform.settings.appLanguage = null
            Locale.setDefault(vorher)
        }
    }

    @Test
    fun queuedAlertBecomesTheBanner() {
        val viewer = login("mpd-demo", "mpd-demo")
        // Pushes under the stub's lock, for the alert user mpd-demo with body "Text".
        fun queue(title: String) = synchronized(server.lock) { server.push(listOf("mpd-demo"), "alert", title, "Text") }
        // Queued before the loop's first pull, so it must not become a banner.
        queue("alt")
        // Started on the UI thread as Main starts it; what was queued before the first pull is not announced.
        val poll = CoroutineScope(Dispatchers.Main).launch { viewer.foregroundNotifyLoop() }
        try {
            // Gives the loop time for its first pull before checking that the old alert was
            // skipped.
            Thread.sleep(2_000)
            assertNull(viewer.alertBanner)
            queue("neu")
            waitFor("banner") { viewer.alertBanner != null }
            // The banner holds the title and the body as a pair.
            assertEquals("neu" to "Text", viewer.alertBanner)
        } finally {
            // Cancelling the job stands in for closing the program.
            poll.cancel()
        }
        // What arrives while the program is closed is announced at the next start.
        viewer.alertBanner = null
        // Queued while no loop is running.
        queue("zwischendurch")
        // A second loop acts as the next start and announces what arrived in between.
        val neuStart = CoroutineScope(Dispatchers.Main).launch { viewer.foregroundNotifyLoop() }
        try {
            waitFor("banner after restart") { viewer.alertBanner != null }
            assertEquals("zwischendurch" to "Text", viewer.alertBanner)
        } finally {
            neuStart.cancel()
        }
    }
}
