/*
 * Drives AppViewModel end to end against a StubServer kept in a temporary directory. The tests
 * cover login with a wrong and a right password, restoring and dropping a stored session, loading
 * the album list, and editing and saving an album, including a save that loses to a newer server
 * version. Each test starts from an emptied preferences node and a new server, so nothing stored
 * by an earlier test leaks into the next. View-model calls go through onMain, setup and checks on
 * the server side go straight through vm.api with runBlocking, and waitFor polls the view model's
 * state before anything is asserted.
 */
package de.mivano.mpd

import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.state.modifiedOf
import de.mivano.mpd.state.updateBody
import de.mivano.mpd.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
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
import java.util.prefs.Preferences

/**
 * The view model as Main builds it, `AppViewModel(DesktopPlattform())`, through MpdApi against the
 * replacement server on 127.0.0.1. Preferences and cache are the temporary ones the pom's surefire
 * sets; Dispatchers.Main is the Swing dispatcher.
 */
class AppViewModelTest {
    @TempDir lateinit var daten: File
    private lateinit var server: StubServer

    @BeforeEach
    fun start() {
        // Empties the preferences node the desktop settings use, so the next view model finds no
        // session or server URL left by an earlier test.
        Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() }
        server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = PASSWORT)
    }

    @AfterEach
    fun stop() = server.stop()

    private fun newVm(): AppViewModel = onMain { AppViewModel(DesktopPlattform()) }

    /**
     * Only starts the login and does not wait for it, so callers poll the state afterwards.
     */
    private fun login(vm: AppViewModel, password: String) = onMain {
        vm.serverUrl = server.baseUrl
        vm.username = "admin"
        vm.password = password
        vm.login()
    }

    private fun loggedInVm(): AppViewModel {
        val vm = newVm()
        login(vm, PASSWORT)
        waitFor("login") { vm.state is AppState.LoggedIn }
        return vm
    }

    /** An empty album "urlaub" in "shared", opened in [vm] in edit mode. */
    private fun albumInEditMode(vm: AppViewModel) {
        // The album is created through the API directly, not through the view model, so it exists
        // before it is opened.
        runBlocking { vm.api.createEmptyAlbum(server.baseUrl, "shared", "urlaub") }
        onMain { vm.openAlbum(AlbumSummary("urlaub", "shared")) }
        waitFor("album") { vm.openAlbum != null && !vm.albumLoading }
        onMain { vm.toggleEditMode() }
        // This second wait lets any load started by entering edit mode finish before the test
        // begins editing.
        waitFor("fresh album") { !vm.albumLoading }
        assertTrue(vm.isEditMode)
    }

    private fun serverAlbum(vm: AppViewModel) = runBlocking { vm.api.album(server.baseUrl, "shared", "urlaub") }

    @Test
    fun wrongPasswordShowsTheServersDetail() {
        val vm = newVm()
        assertEquals(AppState.Setup, vm.state)
        login(vm, "falsch")
        waitFor("error") { vm.error != null && !vm.busy }
        assertEquals("Wrong user name or password", vm.error)
        assertEquals(AppState.Setup, vm.state)
    }

    @Test
    fun rightPasswordReachesLoggedIn() {
        val vm = loggedInVm()
        assertEquals("admin", (vm.state as AppState.LoggedIn).who.user)
        assertNull(vm.error)
        assertEquals(server.baseUrl, vm.plattform.settings.baseUrl)
    }

    @Test
    fun storedSessionIsRestoredAtStart() {
        // The first view model's login leaves a session in preferences, and a second one built
        // afterwards must pick it up without any login call.
        loggedInVm()
        val vm = newVm()
        waitFor("restored session") { vm.state is AppState.LoggedIn }
        assertEquals("admin", (vm.state as AppState.LoggedIn).who.user)
    }

    @Test
    fun sessionTheServerRejectsIsDroppedWithoutError() {
        val settings = loggedInVm().plattform.settings
        // One hour ahead (3,600,000 ms), so the stored tokens look unexpired locally and only the
        // server's rejection can drop them.
        val spaeter = System.currentTimeMillis() + 3_600_000
        settings.saveBearer("abgelaufen", spaeter)
        settings.saveSession("abgelaufen", spaeter)
        val vm = newVm()
        waitFor("setup") { vm.state == AppState.Setup }
        assertNull(vm.error)
        assertNull(settings.session())
    }

    @Test
    fun albumListLoads() {
        val vm = loggedInVm()
        runBlocking { vm.api.createEmptyAlbum(server.baseUrl, "shared", "urlaub") }
        onMain { vm.loadAlbums() }
        waitFor("albums") { vm.albums != null }
        assertEquals(listOf("shared" to "urlaub"), vm.albums!!.map { it.space to it.name })
        assertNull(vm.albumsError)
    }

    @Test
    fun albumOpensIsEditedAndSaved() {
        val vm = loggedInVm()
        albumInEditMode(vm)
        onMain {
            vm.addTextElement(null)
            vm.commitTextEdit(vm.editingElementId!!, "Erster Tag am Meer")
            vm.saveNow()
        }
        waitFor("save") { vm.saveState != SaveState.Saving }
        assertNull(vm.saveError)
        assertFalse(vm.conflictOpen)
        assertEquals(listOf("Erster Tag am Meer"), serverAlbum(vm).content.elements.map { it.text })
    }

    @Test
    fun staleSaveTakesTheConflictPath() {
        val vm = loggedInVm()
        albumInEditMode(vm)
        // Someone else saves the album after it was opened here.
        val env = serverAlbum(vm)
        // Copies the server's meta with a changed title and saves it with the album's current
        // modification stamp, so this write succeeds and the copy opened in the view model becomes
        // stale.
        val meta = JsonObject(env.raw["meta"]!!.jsonObject + ("title" to JsonPrimitive("Anders")))
        runBlocking { vm.api.updateAlbum(server.baseUrl, "shared", "urlaub", updateBody(meta, emptyList()), modifiedOf(env.raw)) }

        onMain {
            vm.addTextElement(null)
            vm.commitTextEdit(vm.editingElementId!!, "Sommer")
            vm.saveNow()
        }
        // The local save carries the older stamp and is refused, so the server keeps the other
        // title and its empty element list.
        waitFor("save") { vm.saveState != SaveState.Saving }
        assertTrue(vm.conflictOpen)
        assertEquals(SaveState.Unsaved, vm.saveState)
        assertEquals("Anders", serverAlbum(vm).content.meta.title)
        assertEquals(emptyList<String?>(), serverAlbum(vm).content.elements.map { it.text })

        // Keeping the local edits saves them over the other version.
        onMain { vm.resolveConflict(reload = false) }
        // Unsaved is excluded as well, because the conflict left that state behind, so only a
        // finished second save ends the wait.
        waitFor("second save") { vm.saveState != SaveState.Saving && vm.saveState != SaveState.Unsaved }
        assertFalse(vm.conflictOpen)
        assertEquals(listOf("Sommer"), serverAlbum(vm).content.elements.map { it.text })
    }

    private companion object {
        const val PASSWORT = "geheim-123"
    }
}
