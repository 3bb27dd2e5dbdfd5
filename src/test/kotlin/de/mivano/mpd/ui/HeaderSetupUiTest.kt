/*
 * Tests the setup screen, header, users overlay, settings and theme palettes against a StubServer
 * with a fixed admin password. Each test gets a fresh data folder and starts with the app's
 * Preferences node cleared. zeige wraps content in the view model's theme and the desktop system
 * services. anmelden builds an AppViewModel on the main dispatcher, fills in the credentials, logs
 * in and waits for the LoggedIn state. It keeps that view model in vm for the composables that
 * take it. Another test composes every theme once and checks text against card contrast.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.ui.theme.MpdPalette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import de.mivano.mpd.AppState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.DesktopPlattform
import de.mivano.mpd.PendingSetupUrl
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.header_settings
import de.mivano.mpd.shared.res.header_users
import de.mivano.mpd.shared.res.module_tours_name
import de.mivano.mpd.shared.res.module_locked_body
import de.mivano.mpd.shared.res.setup_from_link
import de.mivano.mpd.shared.res.setup_label_user
import de.mivano.mpd.shared.res.setup_sign_in
import de.mivano.mpd.shared.res.theme_sepia
import de.mivano.mpd.shared.res.users_create
import de.mivano.mpd.state.Texte
import de.mivano.mpd.stub.StubServer
import de.mivano.mpd.ui.theme.MpdTheme
import de.mivano.mpd.ui.theme.MpdThemeId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.prefs.Preferences

/** Setup screen, header, users and settings overlays as Main composes them, against the replacement server. */
@OptIn(ExperimentalTestApi::class)
class HeaderSetupUiTest {
    @TempDir lateinit var daten: File
    private var server: StubServer? = null

    /**
     * Clears and flushes the app's own node, so no stored settings from an earlier run reach the
     * new AppViewModel.
     */
    @BeforeEach
    fun leer() = Preferences.userRoot().node("de/mivano/mpd").run { clear(); flush() }

    @AfterEach
    fun stop() { server?.stop() }

    /**
     * Named arguments leave the port at the stub's default; modules restricts which plus modules
     * the stub offers.
     */
    private fun start(modules: List<String>? = null) =
        StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123", modules = modules).also { server = it }

    private fun ComposeUiTest.zeige(vm: AppViewModel, content: @Composable () -> Unit) = setContent {
        // Each render gets a new DesktopSystemDienste over the view model's own settings.
        MpdTheme(vm.themeId) { CompositionLocalProvider(LocalSystemDienste provides DesktopSystemDienste(vm.plattform.settings), content = content) }
    }

    private lateinit var vm: AppViewModel

    /** A view model signed in as [user], as after the Setup screen. */
    private fun ComposeUiTest.anmelden(user: String, pw: String): WhoAmI {
        // Reuses a server the test has already started, e.g. one with limited modules, and
        // otherwise starts a default one.
        val s = server ?: start()
        // The view model is created and logged in on Dispatchers.Main, as the UI would do it;
        // waitUntil then lets the login finish.
        vm = runBlocking(Dispatchers.Main) {
            AppViewModel(DesktopPlattform()).apply { serverUrl = s.baseUrl; username = user; password = pw; login() }
        }
        waitUntil(timeoutMillis = 15_000) { vm.state is AppState.LoggedIn }
        return (vm.state as AppState.LoggedIn).who
    }

    @Test
    fun demoHintFillsTheDemoAccessWhichSignsIn() = runComposeUiTest {
        start()
        val vm = runBlocking(Dispatchers.Main) { AppViewModel(DesktopPlattform()) }
        zeige(vm) { SetupScreen(vm) }
        // The hint text contains "mpd-demo"; clicking it fills user and password, and the server
        // URL is set by hand afterwards.
        onNodeWithText("mpd-demo", substring = true).performClick()
        assertEquals("mpd-demo" to "mpd-demo", vm.username to vm.password)
        vm.serverUrl = server!!.baseUrl
        onNodeWithText(Texte.t(Res.string.setup_sign_in)).performClick()
        waitUntil(timeoutMillis = 15_000) { vm.state is AppState.LoggedIn }
        // The demo credentials must lead to a session marked as demo.
        assertTrue((vm.state as AppState.LoggedIn).who.isDemo)
    }

    @Test
    fun aSetupLinkFillsTheServerFieldOnceAndSignsIn() = runComposeUiTest {
        start()
        // Set before the view model is built, as a setup link that arrived before the screen.
        PendingSetupUrl.value.value = server!!.baseUrl
        val vm = runBlocking(Dispatchers.Main) { AppViewModel(DesktopPlattform()) }
        zeige(vm) { SetupScreen(vm) }
        waitUntil(timeoutMillis = 5_000) { vm.snackbar.currentSnackbarData?.visuals?.message == Texte.t(Res.string.setup_from_link) }
        onNodeWithText(server!!.baseUrl).assertExists()
        // The pending link is used once: the field is filled, the snackbar shows and the value is
        // reset to null.
        assertEquals(null, PendingSetupUrl.value.value)
        vm.username = "admin"; vm.password = "geheim-123"
        onNodeWithText(Texte.t(Res.string.setup_sign_in)).performClick()
        waitUntil(timeoutMillis = 15_000) { vm.state is AppState.LoggedIn }
    }

    @Test
    fun headerOffersUsersToAdminsOnly() = runComposeUiTest {
        // The demo account is not an admin, so the Users button is missing while Settings stays.
        val who = anmelden("mpd-demo", "mpd-demo")
        zeige(vm) { AppHeader(vm, who) }
        assertTrue(onAllNodesWithContentDescription(Texte.t(Res.string.header_users)).fetchSemanticsNodes().isEmpty())
        onNodeWithContentDescription(Texte.t(Res.string.header_settings)).performClick()
        assertTrue(vm.settingsOpen)
    }

    @Test
    fun lockedModuleOpensTheModuleDialogInsteadOfTheOverlay() = runComposeUiTest {
        // Only "search" is enabled, so the tours module is locked.
        start(modules = listOf("search"))
        val who = anmelden("admin", "geheim-123")
        zeige(vm) { AppHeader(vm, who); ModuleLockedDialog(vm) }
        onNodeWithContentDescription(Texte.t(Res.string.module_tours_name)).performClick()
        // Clicking tours records it as the locked module and leaves the tours overlay closed;
        // ModuleLockedDialog then shows its body text.
        assertEquals("tours", vm.lockedModuleInfo)
        assertTrue(!vm.toursOpen)
        onNodeWithText(Texte.t(Res.string.module_locked_body)).assertExists()
    }

    @Test
    fun adminCreatesAUserInTheUsersOverlay() = runComposeUiTest {
        val who = anmelden("admin", "geheim-123")
        // UsersScreen is only composed while vm.users.open is set.
        zeige(vm) { AppHeader(vm, who); if (vm.users.open) UsersScreen(vm) }
        onNodeWithContentDescription(Texte.t(Res.string.header_users)).performClick()
        // The list has loaded once the existing demo user appears.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("mpd-demo").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(Texte.t(Res.string.setup_label_user)).performTextInput("bert")
        onNodeWithText(Texte.t(Res.string.users_create)).performClick()
        // Exactly one matching node, so the new user appears once on screen and also in the view
        // model's list.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("bert").fetchSemanticsNodes().size == 1 && vm.users.list!!.users.any { it.username == "bert" } }
    }

    @Test
    fun everyThemeKeepsItsTextReadableOnItsCards() = runComposeUiTest {
        val farben = HashMap<MpdThemeId, MpdPalette>()
        // Each theme is composed once; inside MpdTheme, Mpd.colors yields that theme's palette,
        // which is kept in the map.
        setContent { MpdThemeId.entries.forEach { id -> MpdTheme(id) { farben[id] = Mpd.colors } } }
        waitForIdle()
        // Contrast ratio as WCAG counts it: at least 4.5 for text.
        fun kontrast(a: Color, b: Color) = (maxOf(a.luminance(), b.luminance()) + 0.05f) / (minOf(a.luminance(), b.luminance()) + 0.05f)
        // Checks that every theme was composed, so the loop below covers all of them.
        assertEquals(MpdThemeId.entries.size, farben.size)
        farben.forEach { (id, p) -> assertTrue(kontrast(p.text, p.surface) >= 4.5f, "$id") }
    }

    @Test
    fun settingsChangeTheThemeAndShowVersionAndDevice() = runComposeUiTest {
        val who = anmelden("admin", "geheim-123")
        zeige(vm) { SettingsScreen(vm, who) }
        onNodeWithText(Texte.t(Res.string.theme_sepia)).performClick()
        assertEquals(MpdThemeId.SEPIA, vm.themeId)
        // A second instance over the same settings supplies the version and device names the
        // screen should show.
        val dienste = DesktopSystemDienste(vm.plattform.settings)
        onNodeWithText(dienste.versionName, substring = true).assertExists()
        onNodeWithText(dienste.geraeteName, substring = true).assertExists()
    }
}
