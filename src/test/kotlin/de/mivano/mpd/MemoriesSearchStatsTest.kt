/*
 * Checks the memories, search and statistics parts of AppViewModel against a StubServer. Some
 * tests look only at the view model's state, and others render MemoriesScreen, SearchScreen or
 * StatsScreen in a Compose UI test under the light theme. loggedInVm starts the server only when a
 * test asks for it, so the test can choose the enabled modules and place files first. reise fills
 * an album with tiny photos named by their dates and adds one text. Two tests use a local
 * HttpServer that answers 202 twice before a real body, to show that SearchState and StatsState
 * repeat a request while the server is still working.
 */
package de.mivano.mpd

import java.time.ZoneId
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.memories_err_locked
import de.mivano.mpd.shared.res.memories_theme_auto
import de.mivano.mpd.shared.res.module_search
import de.mivano.mpd.state.SearchState
import de.mivano.mpd.state.StatsState
import de.mivano.mpd.state.Texte
import de.mivano.mpd.state.moduleLockedText
import de.mivano.mpd.state.modifiedOf
import de.mivano.mpd.state.updateBody
import de.mivano.mpd.stub.StubServer
import com.sun.net.httpserver.HttpServer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.runComposeUiTest
import coil3.ImageLoader
import coil3.PlatformContext
import de.mivano.mpd.shared.res.search_hint
import de.mivano.mpd.shared.res.search_scope_all
import de.mivano.mpd.shared.res.search_scope_personal
import de.mivano.mpd.shared.res.stats_tours_per_year
import de.mivano.mpd.ui.MemoriesScreen
import de.mivano.mpd.ui.SearchScreen
import de.mivano.mpd.ui.StatsScreen
import de.mivano.mpd.ui.theme.MpdTheme
import de.mivano.mpd.ui.theme.MpdThemeId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.prefs.Preferences
import javax.imageio.ImageIO

/** Memories, search and statistics through `AppViewModel(DesktopPlattform())` against the replacement server. */
@OptIn(ExperimentalTestApi::class)
class MemoriesSearchStatsTest {
    @TempDir lateinit var daten: File
    private var server: StubServer? = null

    @BeforeEach
    fun leeren() { Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() } }

    @AfterEach
    fun stop() { server?.stop() }

    private fun loggedInVm(modules: List<String>? = null): AppViewModel {
        // The server's data sits in a "server" subfolder of the temporary directory, so tests can
        // put files and tours there before logging in. modules is passed straight to the stub.
        val s = StubServer.start(dataDir = File(daten, "server"), adminUser = "admin", adminPassword = "geheim-123", modules = modules)
        server = s
        val vm = onMain { AppViewModel(DesktopPlattform()) }
        onMain { vm.serverUrl = s.baseUrl; vm.username = "admin"; vm.password = "geheim-123"; vm.login() }
        waitFor("login") { vm.state is AppState.LoggedIn }
        return vm
    }

    private val heute = LocalDate.now()
    /**
     * The ISO date followed by _10-00-00.jpg. The stub reads the photo's date from this name, and
     * every photo therefore shows the time 10:00.
     */
    private fun name(d: LocalDate) = "${d}_10-00-00.jpg"

    /** Album "reise" in "shared" with photos named by their dates (the stub reads the date from the name) and one text. */
    private fun reise(vm: AppViewModel, vararg tage: LocalDate) = runBlocking {
        // One blank 8×8 JPEG is written once and uploaded under each date's name.
        val bild = File(daten, "bild.jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val base = server!!.baseUrl
        vm.api.createEmptyAlbum(base, "shared", "reise")
        tage.forEach { vm.api.uploadFile(base, "shared", "reise", name(it), bild) }
        fun el(vararg p: Pair<String, String>) = JsonObject(p.associate { (k, v) -> k to JsonPrimitive(v) })
        // Photo elements get the ids p0, p1 and so on in argument order, and each points at its
        // uploaded name.
        val fotos = tage.mapIndexed { i, d -> el("id" to "p$i", "type" to "photo", "file" to name(d)) }
        val env = vm.api.album(base, "shared", "reise")
        // Sends the album's current meta unchanged, together with the photo elements and one
        // seven-word text, using the modification stamp just read.
        vm.api.updateAlbum(base, "shared", "reise", updateBody(env.raw["meta"]!!.jsonObject,
            fotos + el("id" to "t1", "type" to "text", "text" to "Am Abend wanderten wir zum Leuchtturm hinauf.")), modifiedOf(env.raw))
    }

    private fun ComposeUiTest.zeige(content: @Composable () -> Unit) = setContent { MpdTheme(MpdThemeId.LIGHT, content) }
    /**
     * Polls the condition through onMain for up to 15 seconds.
     */
    private fun ComposeUiTest.warte(cond: () -> Boolean) = waitUntil(timeoutMillis = 15_000) { onMain(cond) }
    private val loader = ImageLoader.Builder(PlatformContext.INSTANCE).build()

    @Test
    fun memoriesShowEarlierYearsAndOpenThePhotosAlbum() = runComposeUiTest {
        val vm = loggedInVm()
        val vor3 = heute.minusYears(3); val vor6 = heute.minusYears(6)
        // The photos from six and three years ago fall on today's day. The third is from yesterday
        // four years ago, so it is left out, and the years come back as 3, then 6.
        reise(vm, vor6, vor3, heute.minusDays(1).minusYears(4))
        onMain { vm.memories.open = true }
        zeige { MemoriesScreen(vm, loader) }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("${vor6.year}").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(3, 6), vm.memories.data!!.years.map { it.yearsAgo })

        // The pill changes the theme and keeps it.
        onNodeWithText(Texte.t(Res.string.memories_theme_auto)).performClick()
        assertEquals("creme", vm.plattform.settings.memoriesTheme)

        // The first tile described as 10:00 is the photo from three years ago, as the lightbox
        // check below confirms. Opening it closes memories and opens the album at that photo.
        onAllNodesWithContentDescription("10:00")[0].performClick()
        warte { vm.openAlbum != null && !vm.albumLoading }
        assertFalse(vm.memories.open)
        assertEquals("reise", vm.openAlbum!!.summary.name)
        assertEquals(name(vor3), vm.openAlbum!!.photos[vm.lightboxIndex!!].file)
    }

    @Test
    fun twoPhotosWhoseAlbumAndFileNamesJoinAlikeBothShow() = runComposeUiTest {
        val vm = loggedInVm()
        // 10:00 local time three years ago, in epoch milliseconds. It is set as the files'
        // modification time because their names carry no date.
        val vor3 = heute.minusYears(3).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // "a" + "bc.jpg" and "ab" + "c.jpg" both join to abc.jpg when no separator is used, yet
        // both tiles must still appear.
        for ((album, datei) in listOf("a" to "bc.jpg", "ab" to "c.jpg")) {
            val f = File(daten, "server/spaces/shared/$album/$datei").apply { parentFile.mkdirs() }
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f); f.setLastModified(vor3)
            runBlocking { vm.api.createAlbum(server!!.baseUrl, "shared", album, datei) }
        }
        onMain { vm.memories.open = true }
        zeige { MemoriesScreen(vm, loader) }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithContentDescription("10:00").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun dayOffsetAsksForThatDay() {
        val vm = loggedInVm()
        reise(vm, heute.minusYears(3), heute.minusDays(1).minusYears(4))
        // An offset of -1 asks for yesterday's date, so only the photo from yesterday four years
        // ago matches and today's photo from three years ago does not.
        onMain { vm.memories.load(-1) }
        waitFor("memories") { vm.memories.data != null && !vm.memories.loading }
        assertEquals(-1, vm.memories.offsetDays)
        assertEquals(listOf(heute.minusDays(1).minusYears(4).year), vm.memories.data!!.years.map { it.year })
    }

    @Test
    fun memoriesScopeIsStoredAndFollowedByTheServer() {
        val vm = loggedInVm()
        reise(vm, heute.minusYears(2))
        // "offen" marks that the callback has not run yet. The callback's argument replaces it,
        // and the test expects null.
        var antwort: String? = "offen"
        // The memories data is cleared first, so the wait below can only see data loaded under the
        // new scope.
        onMain { vm.memories.data = null; vm.setMemoriesScope("personal") { antwort = it } }
        waitFor("scope") { antwort != "offen" }
        assertNull(antwort)
        assertEquals("personal", vm.userSettings!!.memoriesScope)
        onMain { vm.memories.load(0) }
        waitFor("memories") { vm.memories.data != null }
        // The album lives in the shared space, so under the personal scope the server returns no
        // years.
        assertEquals(emptyList<Any>(), vm.memories.data!!.years)
    }

    @Test
    fun searchFindsTheAlbumByAWordInItsTextAndOpensIt() = runComposeUiTest {
        val vm = loggedInVm()
        reise(vm, heute.minusYears(1))
        zeige { SearchScreen(vm, loader, true) }
        // The lower-case query matches Leuchtturm in text element t1, which comes back as the
        // single hit.
        onNode(hasSetTextAction()).performTextInput("leuchtturm")
        warte { vm.search.results != null }
        assertEquals("text" to "t1", vm.search.results!!.single().let { it.type to it.elementId })
        // The space chip asks again in that space, where there is no such text.
        onNodeWithText(Texte.t(Res.string.search_scope_personal)).performClick()
        warte { vm.search.results?.isEmpty() == true }
        onNodeWithText(Texte.t(Res.string.search_scope_all)).performClick()
        warte { vm.search.results?.size == 1 }
        // Clearing the query with hits on screen shows the hint; a new search shows its hits.
        onNode(hasSetTextAction()).performTextClearance()
        onNodeWithText(Texte.t(Res.string.search_hint)).assertExists()
        onNode(hasSetTextAction()).performTextInput("leuchtturm")
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Leuchtturm", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // Clicking the hit opens the album it belongs to.
        onNodeWithText("Leuchtturm", substring = true).performClick()
        warte { vm.openAlbum != null && !vm.albumLoading }
        assertEquals("reise", vm.openAlbum!!.summary.name)
    }

    @Test
    fun aQueryOfFewerThanTwoCharactersSendsNothing() {
        val vm = loggedInVm()
        // The server refuses such a query with 422; had it been sent, its detail would be the error.
        onMain { vm.search.perform(" a ") }
        // The pause gives a request, had one been sent, time to come back with its error.
        Thread.sleep(700)
        assertNull(onMain { vm.search.error })
        assertNull(onMain { vm.search.results })
    }

    /** A server on 127.0.0.1 whose [pfad] answers 202 twice, then [body]; [block] gets its address and the request count. */
    private fun zweimal202(pfad: String, body: String, block: (String, () -> Int) -> Unit) {
        // Counts every request on the path, and the lambda handed to block reads the count live.
        var anfragen = 0
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext(pfad) { ex ->
                if (ex.requestURI.path != pfad) return@createContext ex.sendResponseHeaders(404, -1).also { ex.close() }
                // Requests one and two get 202 with no body (length -1). From the third on, the
                // answer is 200 with the body.
                val fertig = ++anfragen > 2
                ex.sendResponseHeaders(if (fertig) 200 else 202, if (fertig) body.length.toLong() else -1)
                ex.responseBody.use { if (fertig) it.write(body.toByteArray()) }
            }
            start()
        }
        // Port 0 lets the system choose a free port. The server is stopped in finally, even when
        // an assertion fails.
        try { block("http://127.0.0.1:${http.address.port}") { anfragen } } finally { http.stop(0) }
    }

    @Test
    fun searchAsksAgainWhileTheServerAnswers202() = zweimal202("/api/search", """{"results":[{"type":"album","space":"shared","album":"reise"}]}""") { url, anfragen ->
        val vm = loggedInVm()
        // A separate SearchState that points at the local server instead of the stub and runs in
        // the view model's scope.
        val search = SearchState(vm.api, { url }, vm.viewModelScope)
        onMain { search.perform("reise") }
        waitFor("building") { search.building }
        waitFor("results") { search.results != null }
        // Two 202 answers plus the final 200 make three requests. building is true while the test
        // waits and false once the results arrive.
        assertEquals(3, anfragen())
        assertFalse(search.building)
        assertEquals(listOf("reise"), search.results!!.map { it.album })
    }

    @Test
    fun statsAskAgainWhileTheServerAnswers202() = zweimal202("/api/stats", """{"total_photos":4}""") { url, anfragen ->
        val vm = loggedInVm()
        val stats = StatsState(vm.api, { url }, vm.viewModelScope)
        onMain { stats.load() }
        waitFor("scanning") { stats.scanning }
        waitFor("stats") { stats.data != null }
        assertEquals(3, anfragen())
        assertFalse(stats.scanning)
        assertEquals(4L, stats.data!!.totalPhotos)
    }

    @Test
    fun statsCountWhatTheServerHolds() {
        val vm = loggedInVm()
        // The first two dates share the year three years back and the third is one year back,
        // which gives the per-year counts 2 and 1.
        reise(vm, heute.minusYears(3), heute.minusYears(3).withDayOfYear(1), heute.minusYears(1))
        onMain { vm.stats.open = true; vm.stats.load() }
        waitFor("stats") { vm.stats.data != null && vm.stats.text != null }
        val st = vm.stats.data!!
        assertEquals(3L, st.totalPhotos)
        assertEquals(mapOf("${heute.year - 3}" to 2L, "${heute.year - 1}" to 1L), st.photosPerYear)
        assertEquals(listOf("reise" to 3L), st.albumsSummary.map { it.name to it.photoCount })
        assertEquals(1L, vm.stats.text!!.totalTextElements)
        // "Am Abend wanderten wir zum Leuchtturm hinauf." counts seven words.
        assertEquals(7L, vm.stats.text!!.totalWords)
    }

    @Test
    fun statsShowTheToursChartWhereToursExist() = runComposeUiTest {
        File(daten, "server/tours").mkdirs()
        // A two-point bike track from 47.0 to 47.1 degrees latitude, about 11.1 km apart, which
        // the chart row must show as one tour of 11 km.
        File(daten, "server/tours/2023-06-01_rad.gpx").writeText("""<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
            <trk><name>Rad</name><type>bike</type><trkseg><trkpt lat="47.0" lon="11.0"><time>2023-06-01T08:00:00Z</time></trkpt>
            <trkpt lat="47.1" lon="11.0"><time>2023-06-01T08:40:00Z</time></trkpt></trkseg></trk></gpx>""")
        val vm = loggedInVm()
        reise(vm, heute.minusYears(1))
        zeige { StatsScreen(vm) }
        warte { vm.stats.text != null }
        // The chart heading has to be scrolled into view first, so the list is moved to it before
        // the row is checked.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText(Texte.t(Res.string.stats_tours_per_year)))
        onNodeWithText("🚴 1 · 11 km").assertExists()
    }

    @Test
    fun lockedModulesShowTheLockedText() {
        // The stub gets an empty module list, and each of the three loads must end in its
        // locked-module text rather than data.
        val vm = loggedInVm(modules = emptyList())
        onMain { vm.memories.load(0); vm.search.perform("reise"); vm.stats.load() }
        waitFor("errors") { vm.memories.error != null && vm.search.error != null && vm.stats.error != null }
        assertEquals(Texte.t(Res.string.memories_err_locked), vm.memories.error)
        assertEquals(moduleLockedText(Texte.t(Res.string.module_search)), vm.search.error)
        // The stats message is built from the literal "Stats", not from a resource string.
        assertEquals(moduleLockedText("Stats"), vm.stats.error)
    }
}
