/*
 * Checks the timeline in two ways. First, the pure grouping helpers monthLabel, yearLabel and
 * tlLayout run on a hand-made feed. Second, TimelineScreen is composed over a view model logged in
 * to the stub server, selecting a photo and importing it into an album. Both tests set the default
 * locale to English so that labels compare as English text, and the locale saved at construction
 * is restored after each test.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import coil3.ImageLoader
import coil3.PlatformContext
import de.mivano.mpd.AppState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.DesktopPlattform
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.folders_need_permission
import de.mivano.mpd.shared.res.folders_timeline_title
import de.mivano.mpd.shared.res.timeline_into_album
import de.mivano.mpd.shared.res.timeline_selected_n
import de.mivano.mpd.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Locale
import java.util.prefs.Preferences

@OptIn(ExperimentalTestApi::class)
class TimelineScreenTest {
    @TempDir lateinit var daten: File
    /**
     * Captured when JUnit creates the instance for a test, before the test changes the default
     * locale.
     */
    private val locale = Locale.getDefault()

    @AfterEach
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun monthsAndYearsGroupTheFeedInDateOrder() {
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("March 2021", monthLabel("2021-03-05T10:00:00"))
        assertEquals("2021", yearLabel("2021-03-05T10:00:00"))
        val feed = listOf("2022-01-02T00:00:00", "2021-12-30T00:00:00", "2021-12-01T00:00:00", "2021-03-05T00:00:00")
            .map { TimelineItem(date = it, file = it) }
        // With 1, the feed is grouped by month in its newest-first order: January 2022 holds one
        // item, December 2021 two and March 2021 one.
        val months = tlLayout(feed, 1)
        assertEquals(listOf("January 2022" to 1, "December 2021" to 2, "March 2021" to 1), months.groups.map { it.first to it.second.size })
        assertEquals(listOf("2022", "2021"), months.indexLabels)
        // The index points at the first item of each year, which is the newest item of 2022 and of
        // 2021.
        assertEquals(listOf(feed[0], feed[1]), months.indexItems)
        // With 4, the groups are whole years.
        assertEquals(listOf("2022", "2021"), tlLayout(feed, 4).groups.map { it.first })
    }

    @Test
    fun screenShowsTheTimelineSelectsAndImports() {
        // Clears stored preferences so that no earlier server or login carries over into this
        // test.
        Preferences.userRoot().node("de/mivano/mpd").run { clear(); flush() }
        Locale.setDefault(Locale.ENGLISH)
        val neu = "2022-05-01_10-00-00.jpg"
        // Two photo files whose names carry the dates behind the expected month headers; each
        // file's content is only its name.
        for (name in listOf(neu, "2019-08-03_09-00-00.jpg")) File(daten, "spaces/shared/durchlauf/$name").apply { parentFile.mkdirs(); writeText(name) }
        File(daten, "spaces/shared/urlaub").mkdirs()
        // An empty album titled Urlaub, chosen below as the import target.
        File(daten, "spaces/shared/urlaub/album.json").writeText("""{"meta":{"title":"Urlaub","year":2022},"elements":[]}""")
        val server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123")
        try {
            // Builds the view model and starts the login on the main dispatcher.
            val vm = runBlocking(Dispatchers.Main) {
                AppViewModel(DesktopPlattform()).apply { serverUrl = server.baseUrl; username = "admin"; password = "geheim-123"; login() }
            }
            runComposeUiTest {
                // The screen loads the albums once it is composed, so the login must be through first.
                waitUntil(timeoutMillis = 20_000) { vm.state is AppState.LoggedIn }
                setContent { TimelineScreen(vm, ImageLoader(PlatformContext.INSTANCE)) }
                // Waits for both photos and for the album list, which the import dialog offers.
                waitUntil(timeoutMillis = 20_000) { vm.state is AppState.LoggedIn && vm.timelineItems.size == 2 && vm.albums != null }
                onNodeWithText("May 2022").assertExists()
                onNodeWithText("August 2019").assertExists()
                onNodeWithText("2019").assertExists()
                // A long click selects the photo, found by its file name as content description.
                onNodeWithContentDescription(neu).performTouchInput { longClick() }
                onNodeWithText(vm.plural(Res.plurals.timeline_selected_n, 1)).assertExists()
                onNodeWithText(vm.t(Res.string.timeline_into_album)).performClick()
                onNodeWithText("Urlaub").performClick()
                // The import is finished once the file exists in the album folder and the
                // selection has been cleared.
                waitUntil(timeoutMillis = 20_000) { File(daten, "spaces/shared/urlaub/$neu").isFile && vm.timelineSelection.isEmpty() }
                // Desktop has no device folders: the dialog says what it would need.
                onNodeWithContentDescription(vm.t(Res.string.folders_timeline_title)).performClick()
                onNodeWithText(vm.t(Res.string.folders_need_permission)).assertExists()
            }
            // On desktop the device folder list stays unset.
            assertTrue(vm.deviceFolderList == null)
        } finally {
            // Stops the server even when an assertion fails.
            server.stop()
        }
    }
}
