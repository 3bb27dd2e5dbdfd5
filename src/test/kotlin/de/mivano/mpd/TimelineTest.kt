/*
 * Tests the timeline jobs of AppViewModel against a StubServer whose shared space is filled with
 * dated media files. The tests cover paged loading, a locked module, the uncurated count,
 * importing, deleting, protection reasons, opening items and hidden device folders. A fixed set of
 * four files, one album.json and the constants in the companion object give every expectation its
 * numbers. View-model calls run on the UI thread via onMain, and the test then polls until the
 * asynchronous job settles.
 */
package de.mivano.mpd

import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_deleted_n
import de.mivano.mpd.shared.res.vm_import_adopted_n
import de.mivano.mpd.shared.res.vm_imported_to
import de.mivano.mpd.shared.res.vm_kept_note_n
import de.mivano.mpd.shared.res.vm_reason_albums_not_loaded
import de.mivano.mpd.shared.res.vm_reason_in_album
import de.mivano.mpd.shared.res.vm_reason_in_album_folder
import de.mivano.mpd.state.moduleLockedText
import de.mivano.mpd.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.prefs.Preferences

/** The timeline jobs of the view model, as Main builds it, against the replacement server. */
class TimelineTest {
    /**
     * New per test; the media files are written under spaces/shared in it before the server
     * starts.
     */
    @TempDir lateinit var daten: File
    /**
     * Set by loggedInVm so the stop method after the test can shut the stub down.
     */
    private var server: StubServer? = null

    /**
     * Clears stored values such as hidden buckets, so that no earlier test's state leaks in.
     */
    @BeforeEach
    fun prefs() = Preferences.userRoot().node("de/mivano/mpd").run { clear(); flush() }

    @AfterEach
    fun stop() { server?.stop() }

    /**
     * Same polling as the shared helper, but with 20 s instead of 15 s; inside this class this
     * member is chosen over the top-level function of the same signature.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!onMain(cond)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A media file in the shared space; its name carries its date. */
    private fun datei(album: String, name: String) = File(daten, "spaces/shared/$album/$name").apply { parentFile.mkdirs(); writeText(name) }

    /** Album "urlaub" using a.jpg; b.jpg only lies in its folder; c.jpg and the video wait in the inbox. */
    private fun bestand() {
        // Four files: A and B under urlaub, C and VIDEO under durchlauf. The test views order them
        // by the dates in their names, so newest first gives VIDEO, C, B, A.
        datei("urlaub", A); datei("urlaub", B); datei("durchlauf", C); datei("durchlauf", VIDEO)
        // The album lists only A as an element, so B lies in the album's folder without being used
        // by it.
        File(daten, "spaces/shared/urlaub/album.json")
            .writeText("""{"meta":{"title":"Urlaub","year":2021},"elements":[{"id":"0001","type":"photo","file":"$A"}]}""")
    }

    /**
     * With modules left null the stub gets its default; passing a list limits the unlocked modules
     * to those named.
     */
    private fun loggedInVm(modules: List<String>? = null): AppViewModel {
        val s = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123", modules = modules).also { server = it }
        // Built after the server has started, and the login fields are set before login() is
        // called.
        val vm = onMain { AppViewModel(DesktopPlattform()) }
        onMain { vm.serverUrl = s.baseUrl; vm.username = "admin"; vm.password = "geheim-123"; vm.login() }
        waitFor("login") { vm.state is AppState.LoggedIn }
        return vm
    }

    private fun loadedVm(): AppViewModel = loggedInVm().also { vm ->
        onMain { vm.loadAlbums(); vm.loadTimeline() }
        // Waits for all three conditions, since protection reasons and deletion depend on the
        // albums being loaded and the timeline holding the four bestand files.
        waitFor("timeline and albums") { vm.albums != null && !vm.timelineLoading && vm.timelineItems.size == 4 }
    }

    /**
     * first throws NoSuchElementException when no item has that file name.
     */
    private fun AppViewModel.item(file: String): TimelineItem = timelineItems.first { it.file == file }

    @Test
    fun wholeTimelineLoadsPageByPageNewestFirst() {
        // The pattern matches the names the timeline dates files by.
        val stempel = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
        // 620 items over five years: more than one page of 500.
        val namen = (0 until 620).map { LocalDateTime.of(2019, 1, 1, 8, 0).plusHours(61L * it).format(stempel) + ".jpg" }
        namen.forEach { datei("durchlauf", it) }
        val vm = loggedInVm()
        onMain { vm.loadTimeline() }
        waitFor("all pages") { !vm.timelineLoading && vm.timelineItems.size == 620 }
        // Newest first means the exact reverse of the ascending creation order, across both pages.
        assertEquals(namen.reversed(), vm.timelineFeed.map { it.file })
        assertNull(vm.timelineError)
    }

    @Test
    fun lockedTimelineShowsTheModuleAsLocked() {
        // Only "search" is unlocked, so the timeline route is refused.
        val vm = loggedInVm(modules = listOf("search"))
        onMain { vm.loadTimeline() }
        waitFor("error") { vm.timelineError != null }
        // The refusal becomes the locked-module text for "Timeline", and no items are kept.
        assertEquals(moduleLockedText("Timeline"), vm.timelineError)
        assertTrue(vm.timelineItems.isEmpty())
    }

    @Test
    fun uncuratedCountIsWhatNoAlbumUses() {
        bestand()
        // The count is loaded as part of login, without calling loadTimeline; the expected 3 are
        // every file except A.
        val vm = loggedInVm()
        // b.jpg, c.jpg and the video; a.jpg is in the album.
        waitFor("count") { vm.durchlaufCount == 3 }
    }

    @Test
    fun selectionIsImportedIntoTheChosenAlbum() {
        bestand()
        val vm = loadedVm()
        // Selects the two durchlauf files and imports them into the album urlaub of the shared
        // space.
        onMain { vm.toggleSelect(vm.item(C)); vm.toggleSelect(vm.item(VIDEO)); vm.importSelectionTo("shared", "urlaub") }
        // Success is seen when curateBusy drops and the selection has been emptied.
        waitFor("import") { !vm.curateBusy && vm.timelineSelection.isEmpty() }
        assertTrue(File(daten, "spaces/shared/urlaub/$C").isFile)
        assertTrue(File(daten, "spaces/shared/urlaub/$VIDEO").isFile)
        // The status names 2 files and the album, with the plural note for 2 adopted files in
        // parentheses.
        assertEquals(vm.t(Res.string.vm_imported_to, 2, "urlaub", " (${vm.plural(Res.plurals.vm_import_adopted_n, 2)})"), vm.curateStatus)
        // After the reload, urlaub holds four items: A and B already in its folder, plus C and
        // VIDEO.
        waitFor("reload") { !vm.timelineLoading && vm.timelineItems.count { it.album == "urlaub" } == 4 }
    }

    @Test
    fun deleteRemovesWhatMayGoAndKeepsWhatAnAlbumUses() {
        bestand()
        val vm = loadedVm()
        // C is used by no album, while A is an element of urlaub, so only one of the two may go.
        onMain { vm.toggleSelect(vm.item(C)); vm.toggleSelect(vm.item(A)); vm.deleteSelection() }
        waitFor("delete") { !vm.curateBusy && vm.timelineSelection.isEmpty() }
        assertFalse(File(daten, "spaces/shared/durchlauf/$C").exists())
        assertTrue(File(daten, "spaces/shared/urlaub/$A").isFile)
        // Status text: one deleted, with a note that one was kept.
        assertEquals(vm.t(Res.string.vm_deleted_n, 1, vm.t(Res.string.vm_kept_note_n, 1)), vm.curateStatus)
        // Four items minus the deleted C leaves 3.
        waitFor("reload") { !vm.timelineLoading && vm.timelineItems.size == 3 }
    }

    @Test
    fun protectionReasonsFollowAlbumUse() {
        bestand()
        val vm = loggedInVm()
        onMain { vm.loadTimeline() }
        waitFor("timeline") { !vm.timelineLoading && vm.timelineItems.size == 4 }
        // Before the albums are known, even C is treated as protected.
        assertEquals(vm.t(Res.string.vm_reason_albums_not_loaded), onMain { vm.protectionReason(vm.item(C)) })
        onMain { vm.loadAlbums() }
        waitFor("albums") { vm.albums != null }
        onMain {
            // A is an element of the album, B only lies in the album's folder, and C is in
            // neither, so it has no reason and may be deleted.
            assertEquals(vm.t(Res.string.vm_reason_in_album), vm.protectionReason(vm.item(A)))
            assertEquals(vm.t(Res.string.vm_reason_in_album_folder), vm.protectionReason(vm.item(B)))
            assertNull(vm.protectionReason(vm.item(C)))
        }
    }

    @Test
    fun photoOpensInTheLightboxAndVideoInThePlayer() {
        bestand()
        val vm = loadedVm()
        // Opening a photo fills timelineLightbox with the photo list and the index of the opened
        // one.
        onMain { vm.openFromTimeline(vm.item(B)) }
        val (photos, idx) = vm.timelineLightbox!!
        // Newest first, the video left out: c, b, a.
        assertEquals(listOf(C, B, A), photos.map { it.file })
        // B is second in C, B, A, so its index is 1.
        assertEquals(1, idx)
        onMain { vm.openFromTimeline(vm.item(VIDEO)) }
        // A video opens as a URL on the server: /api/video/ followed by space, folder and file.
        assertEquals("${server!!.baseUrl}/api/video/shared/durchlauf/$VIDEO", vm.videoUrl)
    }

    @Test
    fun hiddenDeviceFoldersAreRemembered() {
        val vm = loggedInVm()
        // Toggling adds the bucket; a fresh view model reading the same store already sees it.
        onMain { vm.toggleTimelineBucket("Kamera") }
        assertEquals(setOf("Kamera"), onMain { AppViewModel(DesktopPlattform()) }.timelineHiddenBuckets)
        // A second toggle removes it again, leaving the stored set empty.
        onMain { vm.toggleTimelineBucket("Kamera") }
        assertEquals(emptySet<String>(), vm.plattform.settings.timelineHiddenBuckets)
    }

    /**
     * The dates in the names order the files; C and VIDEO are newer than A and B.
     */
    private companion object {
        const val A = "2021-07-01_10-00-00.jpg"
        const val B = "2021-07-02_10-00-00.jpg"
        const val C = "2022-05-01_10-00-00.jpg"
        const val VIDEO = "2022-05-02_10-00-00.mp4"
    }
}
