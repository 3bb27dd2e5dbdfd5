/*
 * Exercises the tours and trails functions behind the screens, mostly without composing, against
 * the stub server. Before each test, preferences are cleared, user.home points at a temporary
 * folder, and the server is seeded with two days of fixes for one device and three GPX tours. The
 * helper jobs receive plain mutable states as their screen state. Tests then check those states,
 * the server's answers and the files written under the temporary home. The few compose tests
 * render TrailsScreen or a single place row.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.api.TrailPoint
import de.mivano.mpd.api.TrailVisit
import de.mivano.mpd.onMain
import de.mivano.mpd.waitFor
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import de.mivano.mpd.AppState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.DesktopPlattform
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.TrailDevice
import de.mivano.mpd.api.TrailDeviceCreated
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.ok
import de.mivano.mpd.shared.res.tours_copied
import de.mivano.mpd.shared.res.trails_day_empty
import de.mivano.mpd.shared.res.trails_place_name
import de.mivano.mpd.shared.res.trails_tab_places
import de.mivano.mpd.state.Texte
import de.mivano.mpd.stub.Fix
import de.mivano.mpd.stub.StubServer
import de.mivano.mpd.stub.gpxText
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.util.tagesAbschnitte
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.prefs.Preferences
import java.util.zip.ZipFile

/**
 * The tours and trails jobs as ToursScreen and TrailsScreen run them, through `AppViewModel(DesktopPlattform())`
 * and MpdApi against the replacement server; GPX tours in data/tours, a device's fixes in data/trails/admin/phone.
 * No test composes a map (its tiles come from the public tile server).
 */
@OptIn(ExperimentalTestApi::class)
class ToursTrailsTest {
    @TempDir lateinit var daten: File
    /**
     * Becomes user.home for each test, so exports and downloads land in its Downloads folder.
     */
    @TempDir lateinit var home: File
    private lateinit var server: StubServer
    private lateinit var vm: AppViewModel
    /**
     * The fixed day that holds the first day of fixes and the start of tour c.
     */
    private val tag = LocalDate.of(2024, 5, 1)
    private val homeVorher = System.getProperty("user.home")

    /**
     * Returns the epoch seconds of a local time on day d in the system time zone.
     */
    private fun at(d: LocalDate, h: Int, m: Int) = d.atTime(h, m).atZone(ZoneId.systemDefault()).toEpochSecond()

    /** A day of [d]: 10 min at home, 20 min cycling 3 km north, 10 min at the office. */
    private fun tagesFixes(d: LocalDate) =
        (0..10).map { Fix(at(d, 8, it), 48.1000, 11.5000) } +
            (1..19).map { Fix(at(d, 8, 10 + it), 48.1000 + it * 0.0014, 11.5) } +
            (0..10).map { Fix(at(d, 8, 30 + it), 48.1280, 11.5000) }

    @BeforeEach
    fun start() {
        // Clears stored settings so that a recording level or login from another test is not read
        // back.
        Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() }
        System.setProperty("user.home", home.path)
        File(daten, "trails/admin/phone").mkdirs()
        // One GPX file with two consecutive days of 41 fixes each (11 + 19 + 11), 82 fixes in all.
        File(daten, "trails/admin/phone/tag.gpx").writeText(gpxText("tag", tagesFixes(tag) + tagesFixes(tag.plusDays(1))))
        File(daten, "tours").mkdirs()
        for ((name, start) in listOf("a.gpx" to LocalDate.of(2023, 6, 1), "b.gpx" to LocalDate.of(2023, 8, 1), "c.gpx" to tag)) {
            // Each tour has 21 fixes one minute apart, climbing 5 m per fix from 600 m, so its
            // ascent is 20 × 5 = 100 m.
            File(daten, "tours/$name").writeText(gpxText(name, (0..20).map { Fix(at(start, 9, it), 47.0 + it * 0.001, 11.0, 600.0 + it * 5) }))
        }
        server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-genug-1")
        vm = onMain { AppViewModel(DesktopPlattform()) }
        // The login starts on the main thread, and waitFor blocks until the state is LoggedIn.
        onMain { vm.serverUrl = server.baseUrl; vm.username = "admin"; vm.password = "geheim-genug-1"; vm.login() }
        waitFor("login") { vm.state is AppState.LoggedIn }
    }

    @AfterEach
    fun stop() { server.stop(); System.setProperty("user.home", homeVorher) }

    /**
     * Runs suspend API calls and jobs to completion on the test thread.
     */
    private fun api(block: suspend () -> Unit) = runBlocking { block() }
    /**
     * Derives stays and trips for both seeded days; the place tests need places from both.
     */
    private fun derive() = api {
        TrailsDayTabDeriveJob(vm, mutableStateOf(tag), mutableStateOf(null), mutableStateOf(true), mutableStateOf(0))()
        TrailsDayTabDeriveJob(vm, mutableStateOf(tag.plusDays(1)), mutableStateOf(null), mutableStateOf(true), mutableStateOf(0))()
    }
    /**
     * Returns the message the view model's snackbar currently shows, or null when there is none.
     */
    private fun snackbar() = vm.snackbar.currentSnackbarData?.visuals?.message

    @Test
    fun `the tour list sorts by date and by tours a year`() = api {
        val tours = vm.api.tours(vm.baseUrl)
        // Without the flag, the newest year comes first and, within a year, the newest tour comes
        // first.
        assertEquals(listOf("2024" to listOf("c.gpx"), "2023" to listOf("b.gpx", "a.gpx")),
            tourGruppen(tours, false).map { (jahr, l) -> jahr to l.map { it.filename } })
        // With true, the years run oldest first.
        assertEquals(listOf("2023", "2024"), tourGruppen(tours, true).map { it.first })
    }

    @Test
    fun `a tour gives its track and elevation`() = api {
        val track = parseTourTrack(vm, vm.api.tourUrl(vm.baseUrl, "c.gpx"))
        // All 21 fixes of tour c become track points.
        assertEquals(21, track.points.size)
        assertEquals(100.0, track.ascent, 0.01)
        // tourStats yields three entries for this track.
        assertEquals(listOf("📏", "⏱", "⬆"), de.mivano.mpd.util.tourStats(track).map { it.icon })
    }

    @Test
    fun `a tour is copied into an album`() {
        api { vm.api.createEmptyAlbum(vm.baseUrl, "shared", "urlaub") }
        val busy = mutableStateOf(false)
        var zu = false
        // The action runs on the main thread with a main-dispatcher scope; its callback records
        // that the dialog closes.
        onMain { TourAlbumCopyAction(CoroutineScope(Dispatchers.Main), busy, vm, "a.gpx", AlbumSummary("urlaub", "shared"), { zu = true })() }
        // The copy is finished once the dialog has closed and busy is back to false.
        waitFor("copy") { zu && !busy.value }
        assertTrue(File(daten, "spaces/shared/urlaub/a.gpx").isFile)
        waitFor("message") { snackbar() != null }
        // Reads the snackbar on the main thread; its text must equal the localized message filled
        // in with the album name.
        assertEquals(Texte.t(Res.string.tours_copied, "urlaub"), onMain { snackbar() })
    }

    @Test
    fun `a day shows its track, and derive finds its stays and trip`() = api {
        val vorher = vm.api.trailsDay(vm.baseUrl, tag.toString(), tzMinutesAt(tag))
        // The day returns all 41 fixes but no visits until derive has run.
        assertEquals(41, vorher.points.size)
        assertTrue(vorher.visits.isEmpty())
        val tick = mutableStateOf(0); val deriving = mutableStateOf(true); val error = mutableStateOf<String?>(null)
        TrailsDayTabDeriveJob(vm, mutableStateOf(tag), error, deriving, tick)()
        // A successful run increments tick once, clears deriving and leaves error null.
        assertEquals(Triple(1, false, null), Triple(tick.value, deriving.value, error.value))
        val day = vm.api.trailsDay(vm.baseUrl, tag.toString(), tzMinutesAt(tag))
        // The time at home, the ride and the time at the office become two stays around one move.
        assertEquals(listOf("Stay", "Move", "Stay"), tagesEintraege(day).map { it.javaClass.simpleName })
        // The day's whole track forms a single section.
        assertEquals(1, tagesAbschnitte(day.points, day.visits).size)
        // A stop followed by a long pause: the track after the pause does not start at the stop.
        fun p(t: Long) = TrailPoint(tst = t, lat = t.toDouble())
        val halt = TrailVisit(startTs = 100, endTs = 200, lat = 5.0, lon = 5.0)
        // p sets latitude to the timestamp and leaves longitude at 0. The fix at 150 lies inside
        // the stop, so the first section ends at the stop's position (5, 5) instead. After the gap
        // from 200 to 5000, the second section starts at the next fix, not at the stop.
        assertEquals(listOf(listOf(0.0 to 0.0, 50.0 to 0.0, 5.0 to 5.0), listOf(5000.0 to 0.0, 5060.0 to 0.0)),
            tagesAbschnitte(listOf(p(0), p(50), p(150), p(5000), p(5060)), listOf(halt)))
    }

    @Test
    fun `a day with no fixes shows the empty state`() = runComposeUiTest {
        // Opens a day two days after the fixed day, for which no fixes exist.
        onMain { vm.openTrailsAt("2024-05-03") }
        setContent { CompositionLocalProvider(LocalSystemDienste provides DesktopSystemDienste(vm.plattform.settings)) { TrailsScreen(vm) } }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(Texte.t(Res.string.trails_day_empty)).fetchSemanticsNodes().isNotEmpty() }
        // The chosen day is shown as day.month.year.
        onNodeWithText("03.05.2024").assertExists()
    }

    @Test
    fun `a day is exported as GPX and GeoJSON to Downloads`() = api {
        val dienste = DesktopSystemDienste(vm.plattform.settings)
        // Writes both formats into Downloads under the temporary home.
        for (format in listOf("gpx", "geojson")) TrailsDayExportJob(dienste, vm, tag, format, mutableStateOf(true))()
        // Splitting on <trkpt gives one more piece than there are points, so the piece count minus
        // one equals the day's 41 fixes.
        assertEquals(41, File(home, "Downloads/trails-$tag.gpx").readText().split("<trkpt").size - 1)
        assertTrue(File(home, "Downloads/trails-$tag.geojson").readText().contains("\"LineString\""))
    }

    @Test
    fun `the archive is rebuilt and downloaded`() = api {
        val tick = mutableStateOf(0); val busy = mutableStateOf(true)
        // A successful rebuild increments tick once.
        rebuildTrailsArchive(vm, tick, busy)
        assertEquals(1, tick.value)
        downloadTrailsArchive(DesktopSystemDienste(vm.plattform.settings), vm, busy)
        // Both seeded days fall in the same month, so the archive holds a single monthly GPX
        // entry.
        ZipFile(File(home, "Downloads/mpd-trails-archiv.zip")).use { z -> assertEquals(listOf("2024-05.gpx"), z.entries().toList().map { it.name }) }
    }

    @Test
    fun `a device is added with its token and deleted`() = api {
        var neu: TrailDeviceCreated? = null
        val error = mutableStateOf(""); val busy = mutableStateOf(true)
        // The first create calls back with the new device and its token.
        addDeviceDialogCreate(vm, mutableStateOf("laptop"), mutableStateOf("Laptop"), { neu = it }, error, busy)
        assertTrue(neu!!.token.isNotEmpty())
        // A second create with the same ID must not call back; the server's refusal is written
        // into error instead.
        addDeviceDialogCreate(vm, mutableStateOf("laptop"), mutableStateOf("Laptop"), { fail("created twice") }, error, busy)
        assertEquals("Device 'laptop' exists already", error.value)
        val devices = vm.api.trailsDevices(vm.baseUrl)
        assertEquals(listOf("laptop"), devices.map { it.deviceId })
        val tick = mutableStateOf(0); val offen = mutableStateOf<TrailDevice?>(devices[0])
        // Deleting closes the open device and increments tick.
        deleteTrailDevice(vm, devices[0], offen, tick)
        assertEquals(Pair(null, 1), offen.value to tick.value)
        assertTrue(vm.api.trailsDevices(vm.baseUrl).isEmpty())
    }

    @Test
    fun `a source's data is deleted within a time range`() = api {
        val quelle = vm.api.trailsSources(vm.baseUrl).single()
        var fertig = 0
        // Narrows the source to the fixed day in local time, from its midnight to one second
        // before the next midnight.
        val bereich = quelle.copy(firstTs = at(tag, 0, 0), lastTs = at(tag.plusDays(1), 0, 0) - 1)
        // Both callbacks count into fertig, so a value of 2 means both ran.
        deleteSourceDialogRun({ fertig++ }, { fertig++ }, vm, bereich, mutableStateOf(false), mutableStateOf(true))
        assertEquals(2, fertig)
        assertEquals(0, vm.api.trailsDay(vm.baseUrl, tag.toString(), tzMinutesAt(tag)).points.size)
        // The next day keeps all 41 of its fixes.
        assertEquals(41, vm.api.trailsDay(vm.baseUrl, tag.plusDays(1).toString(), tzMinutesAt(tag)).points.size)
    }

    @Test
    fun `places are listed and named in the places tab`() = runComposeUiTest {
        derive()
        setContent { CompositionLocalProvider(LocalSystemDienste provides DesktopSystemDienste(vm.plattform.settings)) { TrailsScreen(vm) } }
        onNodeWithText(Texte.t(Res.string.trails_tab_places)).performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        val beschreibung = Texte.t(Res.string.trails_place_name)
        // The first place's rename button has the same content description as the title of the
        // dialog checked next.
        onAllNodesWithContentDescription(beschreibung)[0].performClick()
        onAllNodesWithText(beschreibung)[0].assertExists()
        // The dialog's only text field takes the new name.
        onNode(hasSetTextAction()).performTextReplacement("Zuhause")
        onNodeWithText(Texte.t(Res.string.ok)).performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Zuhause").fetchSemanticsNodes().isNotEmpty() }
        // The server stores the name and marks the place as custom.
        assertTrue(runBlocking { vm.api.trailsPlaces(vm.baseUrl) }.any { it.name == "Zuhause" && it.custom })
    }

    @Test
    fun `a place opens the day of its last visit`() = runComposeUiTest {
        derive()
        val orte = runBlocking { vm.api.trailsPlaces(vm.baseUrl) }
        var geoeffnet: LocalDate? = null
        // Renders the first place's row on its own. Its callback records the day it opens, and
        // "last %s" is the label format.
        setContent { LazyColumn { items(1) { TrailPlaceItem(orte, 0, { geoeffnet = it }, Mpd.colors, "last %s") } } }
        // The last visit falls on the second seeded day, shown as day.month.year.
        onNodeWithText("last 02.05.2024", substring = true).performClick()
        assertEquals(tag.plusDays(1), geoeffnet)
    }

    @Test
    fun `status and heatmap count the fixes`() = api {
        val status = vm.api.trailsStatus(vm.baseUrl)
        // Two days of 41 fixes each give 82.
        assertEquals(82L, status.points)
        val heat = vm.api.trailsHeatmap(vm.baseUrl, null, null, null, 0.01)
        // The third value of each cell is its fix count; summed over all cells at a 0.01 cell
        // size, the counts cover all 82 fixes.
        assertEquals(82.0, heat.cells.sumOf { it[2] })
    }

    @Test
    fun `the recording level is kept in the settings`() {
        onMain { vm.waehleAufzeichnung("high") }
        // A fresh view model reads the level back from the settings. Because preferences were
        // cleared before the test, the value can only come from the call above.
        assertEquals("high", onMain { AppViewModel(DesktopPlattform()) }.trailsRecordingLevel)
    }
}
