/*
 * Integration tests of the open-album workflow against a StubServer whose data lives in a
 * temporary directory. Before each test, the stored preferences are cleared, an album "reise" is
 * built from real files, a second album "andere" is created, the view model logs in as admin, and
 * "reise" is opened. View-model calls are wrapped in onMain and awaited with waitFor conditions.
 * Results are checked against both the view model's state and the album the server returns. Some
 * tests render AlbumViewScreen or PdfViewerOverlay with runComposeUiTest and drive them through
 * text, tags and content descriptions.
 */
package de.mivano.mpd

import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MapPin
import de.mivano.mpd.stub.StubServer
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.companion_err_too_long
import de.mivano.mpd.shared.res.document_text_failed
import de.mivano.mpd.state.Texte
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import coil3.ImageLoader
import coil3.PlatformContext
import de.mivano.mpd.shared.res.done
import de.mivano.mpd.shared.res.lb_edit
import de.mivano.mpd.shared.res.view_conflict_reload
import de.mivano.mpd.shared.res.view_conflict_title
import de.mivano.mpd.state.modifiedOf
import de.mivano.mpd.state.updateBody
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.api.Resolution
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.pdf_page
import de.mivano.mpd.shared.res.view_add
import de.mivano.mpd.shared.res.view_add_file
import de.mivano.mpd.ui.AddTourCopy
import de.mivano.mpd.ui.AlbumViewScreen
import de.mivano.mpd.ui.Block
import de.mivano.mpd.ui.PdfViewerOverlay
import de.mivano.mpd.ui.albumBlocks
import de.mivano.mpd.ui.albumDateRange
import java.time.LocalDate
import de.mivano.mpd.ui.DesktopSystemDienste
import de.mivano.mpd.ui.LocalSystemDienste
import androidx.compose.runtime.mutableStateListOf
import de.mivano.mpd.ui.CompanionSuggestAction
import de.mivano.mpd.ui.addMapSearch
import de.mivano.mpd.ui.karte.KartenZustand
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import de.mivano.mpd.ui.DesktopMedien
import de.mivano.mpd.ui.loadDocumentText
import de.mivano.mpd.ui.loadHeaderText
import de.mivano.mpd.ui.showRemovedSnackbar
import de.mivano.mpd.ui.PdfDokument
import de.mivano.mpd.ui.restoreBackup
import de.mivano.mpd.ui.seitenSkalierung
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import java.util.prefs.Preferences
import javax.imageio.ImageIO

/**
 * The jobs of an open album (issue 9) through `AppViewModel(DesktopPlattform())` and MpdApi against the
 * replacement server: an album "reise" made from a folder with two photos, a video, a PDF, a text and a
 * GPX file; a second album "andere" with one photo.
 */
@OptIn(ExperimentalTestApi::class)
class AlbumViewTest {
    @TempDir lateinit var daten: File
    private lateinit var server: StubServer
    private lateinit var vm: AppViewModel

    @BeforeEach
    fun start() {
        // Clears and flushes everything stored under this preferences node, so values saved by an
        // earlier test can't affect this one.
        Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() }
        // These credentials must match the login below.
        server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123")
        // Six files make up "reise": two dated JPEGs, a 2048-byte MP4, a one-page PDF, a text file
        // and a GPX track. They are the six elements counted in albumOpensWithEveryKindOfElement.
        val reise = File(daten, "spaces/shared/reise").apply { mkdirs() }
        jpeg(File(reise, "2026-07-01-strand.jpg")); jpeg(File(reise, "2026-07-02-berg.jpg"))
        File(reise, "clip.mp4").writeBytes(ByteArray(2048) { it.toByte() })
        PDDocument().use { it.addPage(PDPage()); it.save(File(reise, "plan.pdf")) }
        File(reise, "notiz.txt").writeText("Packliste\nZelt, Kocher")
        File(reise, "runde.gpx").writeText(GPX)
        jpeg(File(daten, "spaces/shared/andere").apply { mkdirs() }.resolve("2025-05-05-wald.jpg"))
        // The tours folder holds a GPX that the tour dialog copies into the album in
        // mediaFilesToursMapsAndPhotosOfOtherAlbumsAreAdded.
        File(daten, "tours").mkdirs(); File(daten, "tours/2026-07-03-gipfel.gpx").writeText(GPX)
        vm = onMain { AppViewModel(DesktopPlattform()) }
        onMain { vm.serverUrl = server.baseUrl; vm.username = "admin"; vm.password = "geheim-123"; vm.login() }
        // The albums are created only after the state reaches LoggedIn.
        waitFor("login") { vm.state is AppState.LoggedIn }
        runBlocking {
            vm.api.createAlbum(server.baseUrl, "shared", "reise", "2026-07-01-strand.jpg")
            vm.api.createAlbum(server.baseUrl, "shared", "andere", "2025-05-05-wald.jpg")
        }
        onMain { vm.openAlbum(AlbumSummary("reise", "shared")) }
        // Every test starts with "reise" open and fully loaded.
        waitFor("album") { vm.openAlbum != null && !vm.albumLoading }
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Writes a 64×48 JPEG, which is enough for the server to treat the file as a photo.
     */
    private fun jpeg(f: File) = ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f)
    /**
     * Waits until edit mode is on and the reload has finished, so edits never apply to a stale
     * album.
     */
    private fun edit() { onMain { vm.toggleEditMode() }; waitFor("fresh album") { vm.isEditMode && !vm.albumLoading } }
    /**
     * Any end state counts, Error included, so the wait can't hang; a failed save then fails the
     * test through saveError.
     */
    private fun saveNow() {
        onMain { vm.saveNow() }
        waitFor("save") { vm.saveState == SaveState.Saved || vm.saveState == SaveState.Idle || vm.saveState == SaveState.Error }
        assertNull(vm.saveError)
    }
    /**
     * Reads the album as the server stores it, independent of the view model's copy.
     */
    private fun server() = runBlocking { vm.api.album(server.baseUrl, "shared", "reise").content }
    /**
     * The cover file name, taken from the raw meta JSON because the parsed content is not used
     * here.
     */
    private fun thumbnail() = runBlocking { vm.api.album(server.baseUrl, "shared", "reise") }.raw["meta"]!!.jsonObject["thumbnail"]!!.jsonPrimitive.content
    /**
     * Throws if no element has that file, which fails the test at the lookup.
     */
    private fun elem(file: String) = vm.openAlbum!!.elements.first { it.file == file }
    /**
     * Element ids in album order, used to check moves, undo and saves.
     */
    private fun ids() = vm.openAlbum!!.elements.map { it.id }

    @Test
    fun albumOpensWithEveryKindOfElement() {
        // Sorting makes the check order-free. The PDF and the text file both become "document",
        // the GPX becomes "tour", and the MP4 becomes "video".
        assertEquals(listOf("document", "document", "photo", "photo", "tour", "video"), vm.openAlbum!!.elements.map { it.type }.sorted())
        // photos counts only the two JPEGs.
        assertEquals(2, vm.openAlbum!!.photos.size)
    }

    @Test
    fun editsAreSavedByTheAutoSaveAfterAPause() {
        edit()
        onMain { vm.setAlbumTitle("Sommerreise"); vm.setAlbumYear(2026) }
        // Right after the edit the state is Unsaved; no saveNow follows, so the save below comes
        // from the auto-save.
        assertEquals(SaveState.Unsaved, vm.saveState)
        waitFor("auto-save") { vm.saveState == SaveState.Saved || vm.saveState == SaveState.Idle }
        assertEquals("Sommerreise", server().meta.title)
        // Reopening reads the album from the server, proving the year was saved and not just held
        // in memory.
        onMain { vm.closeAlbum(); vm.openAlbum(AlbumSummary("reise", "shared")) }
        waitFor("album") { vm.openAlbum != null && !vm.albumLoading }
        assertEquals(2026, vm.openAlbum!!.summary.year)
    }

    @Test
    fun savingAnEmptyAlbumAsksFirst() {
        edit()
        // All six elements are removed before saving, which triggers the empty-save question
        // instead of a save.
        onMain { ids().forEach { vm.removeElement(it) }; vm.saveNow() }
        waitFor("question") { vm.emptySaveConfirmOpen }
        // While the question is open, the server still holds all six elements.
        assertEquals(6, server().elements.size)
        // Answering true saves the empty album.
        onMain { vm.answerEmptySave(true) }
        waitFor("save") { vm.saveState == SaveState.Saved }
        assertEquals(0, server().elements.size)
    }

    @Test
    fun undoAndRedoStepThroughTheEdits() {
        edit()
        val vorher = ids()
        // With null as the anchor the separator is appended, as the check on the last element
        // shows after redo.
        onMain { vm.addSeparator(null, "Tag 2", "line") }
        assertEquals(vorher.size + 1, ids().size)
        onMain { vm.undo() }
        assertEquals(vorher, ids()); assertTrue(vm.canRedo)
        onMain { vm.redo() }
        assertEquals("Tag 2", vm.openAlbum!!.elements.last().label)
        saveNow()
        assertEquals("Tag 2", server().elements.last().label)
        // Undo after a save: the page goes back, and is saved on the new server version.
        onMain { vm.undo() }
        saveNow()
        assertEquals(vorher.size, server().elements.size)
    }

    @Test
    fun textsStylesSeparatorsLinksAndLocksAreSaved() {
        edit()
        onMain {
            vm.addTextElement(null)
            val t = vm.editingElementId!!
            // Surrounding spaces are dropped when the edit is committed, so "  Ein *schöner* Tag
            // " is stored as "Ein *schöner* Tag".
            vm.commitTextEdit(t, "  Ein *schöner* Tag  "); vm.setTextStyle(t, "quote"); vm.setQuoteSource(t, "Oma")
            vm.addSeparator(null, "", "line"); val s = ids().last()
            vm.setSeparatorLabel(s, "Abreise"); vm.setSeparatorStyle(s, "dashed")
            // updateLink replaces the url, title and note of the link added just before.
            vm.addLink(null, "https://example.org", "", ""); vm.updateLink(ids().last(), "https://example.org/a", "Karte", "Weg")
            vm.toggleLocked(elem("2026-07-02-berg.jpg").id)
        }
        saveNow()
        val e = server().elements
        val text = e.first { it.type == "text" }
        assertEquals(listOf("Ein *schöner* Tag", "quote", "Oma"), listOf(text.text, text.style, text.source))
        assertEquals(listOf("Abreise", "dashed"), e.first { it.type == "separator" }.let { listOf(it.label, it.style) })
        assertEquals(listOf("https://example.org/a", "Karte", "Weg"), e.first { it.type == "link" }.let { listOf(it.url, it.title, it.note) })
        assertTrue(e.first { it.file == "2026-07-02-berg.jpg" }.locked)
    }

    @Test
    fun aLinkWithoutAddressAddsNothing() {
        edit()
        val vorher = ids()
        // An address of only spaces adds no element, and the save state stays Idle, so nothing is
        // marked as changed.
        onMain { vm.addLink(null, "   ", "Titel", "") }
        assertEquals(vorher, ids())
        assertEquals(SaveState.Idle, vm.saveState)
    }

    @Test
    fun mediaFilesToursMapsAndPhotosOfOtherAlbumsAreAdded() {
        // Files added to the folder after the album was created. Only the JPEG is listed as
        // unassigned media, while the MP3 is added as a folder file.
        File(daten, "spaces/shared/reise/2026-07-04-see.jpg").also { jpeg(it) }
        File(daten, "spaces/shared/reise/lied.mp3").writeBytes(ByteArray(16))
        val frei = runBlocking { vm.api.unassignedMedia(server.baseUrl, "shared", "reise") }
        assertEquals(listOf("2026-07-04-see.jpg"), frei.map { it.file })
        edit()
        val erster = ids().first()
        onMain {
            // The first element is the anchor, so the new photo lands right after it at index 1.
            vm.addMediaElement(erster, frei[0].file, frei[0].type)
            vm.addFolderFile(null, "lied.mp3", "audio")
            vm.addPhotoFromOtherAlbum(null, "andere", "2025-05-05-wald.jpg")
            vm.addMap(null, "Route", listOf(MapPin(47.4, 11.0, "Gipfel"), MapPin(47.5, 11.1)))
            // A map without pins adds nothing: only one map appears among the last four elements.
            vm.addMap(null, "leer", emptyList())
        }
        // The tour dialog's pick: copied into the album folder, then added.
        val status = mutableStateOf(""); val statusIsError = mutableStateOf(false)
        // AddTourCopy returns a suspend action, invoked here with the Main-dispatcher scope; its
        // callback adds the copied tour to the album.
        runBlocking(Dispatchers.Main) {
            AddTourCopy(TourListEntry("2026-07-03-gipfel.gpx"), vm, vm.openAlbum!!, { vm.addTour(null, it) }, {}, status, statusIsError,
                mutableStateOf(emptySet()))(this)
        }
        assertFalse(statusIsError.value)
        saveNow()
        val e = server().elements
        assertEquals("2026-07-04-see.jpg", e[1].file)
        // Appended order: audio, the photo from "andere", the pinned map, then the tour.
        assertEquals(listOf("audio", "photo", "map", "tour"), e.takeLast(4).map { it.type })
        assertEquals("andere", e[e.size - 3].sourceAlbum)
        // A pin created without a label keeps a null label.
        assertEquals(listOf("Gipfel", null), e[e.size - 2].pins.map { it.label })
        assertTrue(File(daten, "spaces/shared/reise/2026-07-03-gipfel.gpx").isFile)
        // Two original photos plus the lake photo plus the one from "andere" make four.
        assertEquals(4, vm.openAlbum!!.photos.size)
    }

    @Test
    fun aPlaceSearchSetsAPinAndAMissNamesIt() {
        // The stub's geocoder answers from this file; the system property points Nominatim at the
        // stub and is cleared in finally for the other tests.
        File(daten, "geocoder.json").writeText("""[{"name": "Zugspitze, Bayern", "lat": 47.42, "lon": 10.98}]""")
        System.setProperty("mpd.nominatim", server.baseUrl + "/geocoder")
        try {
            val zustand = KartenZustand(50.0, 10.0, 5)
            val search = mutableStateOf("zugspitze"); val searching = mutableStateOf(true)
            val pins = mutableStateListOf<MapPin>()
            runBlocking(Dispatchers.Main) { addMapSearch(vm, zustand, search, searching, pins) }
            assertEquals(listOf(MapPin(47.42, 10.98, "Zugspitze, Bayern")), pins.toList())
            // A hit centers the map on the pin and sets zoom 10, replacing the starting zoom 5.
            assertEquals(listOf(47.42, 10.98, 10.0), listOf(zustand.lat, zustand.lon, zustand.zoom.toDouble()))
            // After a hit the query is emptied and searching is false.
            assertEquals("" to false, search.value to searching.value)
            search.value = "Atlantis"
            runBlocking(Dispatchers.Main) { addMapSearch(vm, zustand, search, searching, pins) }
            // A miss adds no pin and leaves the query text in the field.
            assertEquals(1, pins.size)
            assertEquals("Atlantis", search.value)
        } finally { System.clearProperty("mpd.nominatim") }
    }

    @Test
    fun dragReordersAndRemovalCanBeUndone() {
        edit()
        val (a, b) = ids().take(2)
        // Moves the first element behind the last one.
        onMain { vm.moveElement(a, ids().last(), before = false) }
        assertEquals(a, ids().last())
        val name = vm.openAlbum!!.elements.first { it.id == b }.file
        // removeElement returns the label shown in the snackbar, here the element's file name.
        val label = onMain { vm.removeElement(b) }!!
        assertEquals(name, label)
        assertFalse(b in ids())
        // The snackbar's "Undo" brings the element back at its place.
        val host = SnackbarHostState()
        runBlocking(Dispatchers.Main) {
            // The snackbar runs in its own job. The loop polls until it is shown, performAction
            // stands for pressing Undo, and join waits for the restore.
            val job = launch { showRemovedSnackbar(host, label, vm) }
            while (host.currentSnackbarData == null) delay(10)
            host.currentSnackbarData!!.performAction()
            job.join()
        }
        // After the move, b was first in the list, so "its place" is index 0.
        assertEquals(b, ids().first())
        saveNow()
        // The saved order matches the view model's order.
        assertEquals(ids(), server().elements.map { it.id })
    }

    @Test
    fun deletingAFileRemovesItOnTheServerAndFromTheAlbum() {
        edit()
        val e = elem("clip.mp4")
        // Requesting and then performing the delete is the two-step confirmation path.
        onMain { vm.requestDeleteFile(e); vm.performDeleteFile() }
        // The deletion finishes asynchronously: afterwards no delete is pending, the file is gone
        // from disk and the element is gone from the server.
        waitFor("delete") { e.id !in ids() }
        assertNull(vm.pendingDelete)
        assertFalse(File(daten, "spaces/shared/reise/clip.mp4").exists())
        assertFalse(server().elements.any { it.file == "clip.mp4" })
    }

    @Test
    fun coverIsSetFromAnElementAndFromAPhotoOfAnotherAlbum() {
        edit()
        // "offen" marks a callback that has not run yet, as distinct from null, which means
        // success.
        var fehler: String? = "offen"
        onMain { vm.setAlbumCover(elem("2026-07-02-berg.jpg")) { fehler = it } }
        waitFor("cover") { fehler != "offen" }
        assertNull(fehler)
        saveNow()
        assertEquals("2026-07-02-berg.jpg", thumbnail())
        onMain { vm.addPhotoFromOtherAlbum(null, "andere", "2025-05-05-wald.jpg"); fehler = "offen" }
        onMain { vm.setAlbumCover(vm.openAlbum!!.elements.last()) { fehler = it } }
        waitFor("cover") { fehler != "offen" }
        saveNow()
        assertEquals("2025-05-05-wald.jpg", thumbnail())
        // Using a photo from another album as the cover copies that file into the "reise" folder.
        assertTrue(File(daten, "spaces/shared/reise/2025-05-05-wald.jpg").isFile)
    }

    @Test
    fun aCoverCopyEndingAfterAnotherAlbumOpenedLeavesThatAlbumAlone() {
        // The captured "reise" album is the target of a cover copy that finishes while "andere" is
        // open.
        val reise = vm.openAlbum!!
        onMain { vm.closeAlbum(); vm.openAlbum(AlbumSummary("andere", "shared")) }
        waitFor("andere") { vm.openAlbum?.summary?.name == "andere" && !vm.albumLoading }
        var fehler: String? = "offen"
        val berg = PdxElement("b", "photo", file = "2026-07-02-berg.jpg", sourceAlbum = "reise")
        onMain { vm.setAlbumCover(berg, reise, "2026-07-02-berg.jpg") { fehler = it } }
        // A fixed wait: after 500 ms, the callback must still not have run, and "andere" must be
        // unchanged.
        Thread.sleep(500)
        assertEquals("offen", fehler)
        assertEquals("2025-05-05-wald.jpg", onMain { vm.openAlbum!!.rawMeta["thumbnail"]!!.jsonPrimitive.content })
        // Idle shows that the late copy marked nothing as changed in the album now open.
        assertEquals(SaveState.Idle, vm.saveState)
    }

    @Test
    fun aBackupIsRestored() {
        edit()
        onMain { vm.setAlbumTitle("Zweite Fassung") }
        saveNow()
        val backups = runBlocking { vm.api.listBackups(server.baseUrl, "shared", "reise") }
        // The save above created at least one backup.
        assertTrue(backups.isNotEmpty())
        var zu = false
        // Restoring backups.last() brings back the title "reise"; the callback runs before the
        // reload finishes.
        runBlocking(Dispatchers.Main) { vm.restoreBackup(vm.openAlbum!!, backups.last()) { zu = true } }
        assertTrue(zu)
        waitFor("reload") { !vm.albumLoading && vm.openAlbum?.title == "reise" }
        assertEquals("reise", server().meta.title)
    }

    @Test
    fun theOpenAlbumIsDeletedAndCanBeBroughtBack() {
        // Any error reported through the callback fails the test.
        onMain { vm.deleteCurrentAlbum { fail(it) } }
        waitFor("delete") { vm.openAlbum == null }
        // album.json is removed, but pendingUndoDelete keeps what undo needs.
        assertFalse(File(daten, "spaces/shared/reise/album.json").exists())
        assertNotNull(vm.pendingUndoDelete)
        onMain { vm.undoDeleteAlbum { fail(it) } }
        waitFor("albums") { vm.albums?.any { it.name == "reise" } == true }
    }

    @Test
    fun aPdfElementOpensAndItsPageRenders() {
        onMain { vm.openPdf(elem("plan.pdf")) }
        val pdf = vm.openPdf!!
        val datei = runBlocking { vm.api.downloadToCache(File(vm.plattform.cacheOrdner, "documents"), pdf.url) }
        PdfDokument(datei).use { doc ->
            assertEquals(1, doc.seiten)
            // Page 0 is rendered to fit 300×400 at scale 1; index 1 is past the only page and
            // gives null.
            val bild = doc.seite(0, 300f, 400f, 1f)!!
            assertTrue(bild.width in 1..300 && bild.height in 1..400)
            assertNull(doc.seite(1, 300f, 400f, 1f))
        }
        onMain { vm.closePdf() }
        assertNull(vm.openPdf)
    }

    @Test
    fun thePdfViewerShowsThePage() = runComposeUiTest {
        onMain { vm.openPdf(elem("plan.pdf")) }
        setContent { PdfViewerOverlay(vm) }
        // The page image appears asynchronously, so the test waits for its content description for
        // page 1.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription(Texte.t(Res.string.pdf_page, 1)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription(Texte.t(Res.string.common_close)).performClick()
        waitUntil(timeoutMillis = 5_000) { onMain { vm.openPdf == null } }
    }

    @Test
    fun photoRunsBecomeRowsOfOneHeight() {
        fun foto(id: String, w: Int) = PdxElement(id, "photo", resolution = Resolution(w, 100))
        // Two 200×100 photos at a 100 dp target height are 200 dp each, filling the 400 dp width
        // as one row. The 100-wide photo is cut off by the text and becomes a single block, and so
        // does the last photo.
        val blocks = albumBlocks(listOf(foto("1", 200), foto("2", 200), foto("3", 100), PdxElement("4", "text"), foto("5", 150)), 400f, 100f)
        val zeile = blocks[0] as Block.PhotoRow
        assertEquals(listOf("1", "2"), zeile.items.map { it.elem.id })
        assertEquals(100f, zeile.heightDp)
        assertEquals(listOf(200f, 200f), zeile.items.map { it.widthDp })
        assertEquals("single-3", blocks[1].key)
        assertEquals("text-4", blocks[2].key)
        assertEquals("single-5", blocks[3].key)
    }

    @Test
    fun theCalendarCoversTheDatedPhotos() {
        fun foto(f: String) = PdxElement(f, "photo", file = f)
        // An impossible date (February 30) and an undated name are skipped; the range runs from
        // the earliest to the latest valid date.
        val range = albumDateRange(listOf(foto("2026-07-03-a.jpg"), foto("2026-02-30-kaputt.jpg"), foto("ohne.jpg"), foto("2026-06-30-b.jpg")))
        assertEquals(LocalDate.of(2026, 6, 30) to LocalDate.of(2026, 7, 3), range)
        assertNull(albumDateRange(listOf(foto("ohne.jpg"))))
    }

    @Test
    fun pagesAreFittedAndNeverEnlarged() {
        // 600×800 into 300×1000 scales by min(0.5, 1.25) = 0.5.
        assertEquals(0.5f, seitenSkalierung(600, 800, 300f, 1000f, 1f))
        // A tiny page is capped at 160/72, not stretched to the box.
        assertEquals(160f / 72f, seitenSkalierung(100, 100, 5000f, 5000f, 1f))
        // A zero width falls back to scale 1.
        assertEquals(1f, seitenSkalierung(0, 800, 300f, 400f, 1f))
        // A 1×1 box would give 1/800, but 0.05 is the lower bound.
        assertEquals(0.05f, seitenSkalierung(600, 800, 1f, 1f, 1f))
    }

    @Test
    fun aVideoIsFetchedForTheSystemPlayer() {
        onMain { vm.openVideo(elem("clip.mp4")) }
        val url = vm.videoUrl!!
        // The video URL points at the server's video route for this album and file.
        assertTrue(url.endsWith("/api/video/shared/reise/clip.mp4"))
        runBlocking { DesktopMedien.abspielen(vm, url) }
        val bytes = File(daten, "spaces/shared/reise/clip.mp4").readBytes()
        // Playing first downloads a byte-identical copy into the cache's media folder.
        assertTrue(File(vm.plattform.cacheOrdner, "media").listFiles()!!.any { it.name.endsWith(".mp4") && it.readBytes().contentEquals(bytes) })
    }

    @Test
    fun companionSuggestsForATextAndNamesATooLongOne() {
        // companionEnabled is set only after this status check completes.
        onMain { vm.pruefeCompanion() }
        waitFor("status") { vm.companionEnabled == true }
        val text = mutableStateOf(TextFieldValue("ein tag am meer"))
        val fehler = mutableStateOf(""); val vorschlaege = mutableStateOf<List<String>>(emptyList()); val busy = mutableStateOf(true)
        runBlocking { CompanionSuggestAction(vm, text, fehler, vorschlaege, busy)(this) }
        // The stub answers with the text capitalized and ending in a period.
        assertEquals(listOf("Ein tag am meer."), vorschlaege.value)
        assertFalse(busy.value)
        // 9000 characters exceed the accepted length and yield the too-long error text.
        text.value = TextFieldValue("x".repeat(9000))
        runBlocking { CompanionSuggestAction(vm, text, fehler, vorschlaege, busy)(this) }
        assertEquals(Texte.t(Res.string.companion_err_too_long), fehler.value)
    }

    @Test
    fun aTextAndAGpxDocumentAreShown() {
        val offen = mutableStateOf(true); val inhalt = mutableStateOf<String?>(null); val fehler = mutableStateOf<String?>(null)
        val txt = elem("notiz.txt")
        // documentUrl is relative and is prefixed with the server base here.
        runBlocking { loadDocumentText(txt.documentUrl?.let { server.baseUrl + it }, vm, offen, inhalt, fehler) }
        assertEquals("Packliste\nZelt, Kocher", inhalt.value)
        // A load cancelled while it runs (the dialog closed) leaves no error that would block the next one.
        inhalt.value = null
        // yield lets the load start before the cancel.
        runBlocking { val laden = launch { loadDocumentText(txt.documentUrl?.let { server.baseUrl + it }, vm, offen, inhalt, fehler) }; yield(); laden.cancel() }
        assertNull(fehler.value)
        val kopf = mutableStateOf<String?>(null)
        runBlocking { loadHeaderText(elem("runde.gpx"), vm.mediaUrl("gpx", elem("runde.gpx")), vm, kopf) }
        // The header text is the start of the GPX file, here its XML declaration.
        assertTrue(kopf.value!!.startsWith("<?xml"))
        inhalt.value = null
        // Without a URL the load reports the generic document-text error.
        runBlocking { loadDocumentText(null, vm, offen, inhalt, fehler) }
        assertEquals(Texte.t(Res.string.document_text_failed), fehler.value)
    }

    @Test
    fun aSearchHitOpensTheAlbumAtItsElement() {
        onMain { vm.closeAlbum() }
        val id = server().elements.first { it.file == "notiz.txt" }.id
        // Opening from a search remembers the element id for the screen to scroll to.
        onMain { vm.openAlbumFromSearch("shared", "reise", id) }
        waitFor("album") { vm.openAlbum != null && !vm.albumLoading }
        assertEquals(id, vm.pendingScrollElementId)
    }

    // ── the screen (Compose UI test) ──

    private fun screen(test: ComposeUiTest) = test.setContent {
        val album = vm.openAlbum
        // The screen needs LocalSystemDienste, and it is composed only while an album is open.
        if (album != null) CompositionLocalProvider(LocalSystemDienste provides DesktopSystemDienste(vm.plattform.settings)) {
            AlbumViewScreen(vm, album, ImageLoader.Builder(PlatformContext.INSTANCE).build())
        }
    }

    @Test
    fun theScreenShowsTheAlbumAndSwitchesToEditMode() = runComposeUiTest {
        screen(this)
        onNodeWithText("reise").assertExists()
        onNodeWithText("notiz.txt").assertExists()
        onNodeWithText(Texte.t(Res.string.lb_edit)).performClick()
        waitUntil(timeoutMillis = 5_000) { onMain { vm.isEditMode } }
        onNodeWithTag("album-title").assertExists()
        onNodeWithText(Texte.t(Res.string.done)).assertExists()
    }

    @Test
    fun aTourElementShowsItsTrack() = runComposeUiTest {
        screen(this)
        // The tour block sits further down, so it is scrolled into view; the "📏" chip appears only
        // once its track has loaded.
        onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("runde.gpx", substring = true))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("📏", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFolderFileIsAddedThroughTheScreen() = runComposeUiTest {
        File(daten, "spaces/shared/reise/lied.mp3").writeBytes(ByteArray(16))
        edit()
        screen(this)
        // The add menu, then its file entry, lists the folder files not yet in the album.
        onNodeWithText("+ " + Texte.t(Res.string.view_add)).performClick()
        onNodeWithText(Texte.t(Res.string.view_add_file)).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("lied.mp3").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("lied.mp3").performClick()
        waitUntil(timeoutMillis = 5_000) { onMain { vm.openAlbum!!.elements.last().file == "lied.mp3" } }
        // An MP3 picked there is added as an audio element.
        assertEquals("audio", vm.openAlbum!!.elements.last().type)
    }

    @Test
    fun aConflictOffersReloadOnTheScreen() = runComposeUiTest {
        edit()
        // A title change is saved on the server under the version the view model loaded, so the
        // local save that follows conflicts.
        val env = runBlocking { vm.api.album(server.baseUrl, "shared", "reise") }
        val meta = JsonObject(env.raw["meta"]!!.jsonObject + ("title" to JsonPrimitive("Anders")))
        runBlocking { vm.api.updateAlbum(server.baseUrl, "shared", "reise", updateBody(meta, emptyList()), modifiedOf(env.raw)) }
        onMain { vm.setAlbumTitle("Meins"); vm.saveNow() }
        screen(this)
        waitUntil(timeoutMillis = 10_000) { onMain { vm.conflictOpen } }
        onNodeWithText(Texte.t(Res.string.view_conflict_title)).assertExists()
        onNodeWithText(Texte.t(Res.string.view_conflict_reload)).performClick()
        // Reloading adopts the server's title and clears the undo history.
        waitUntil(timeoutMillis = 10_000) { onMain { !vm.conflictOpen && !vm.albumLoading && vm.openAlbum?.title == "Anders" } }
        onNodeWithText(Texte.t(Res.string.view_conflict_title)).assertDoesNotExist()
        onNodeWithTag("album-title").assertTextContains("Anders")
        assertFalse(onMain { vm.canUndo })
        // Leaving edit mode after the reload keeps the server's title instead of saving "Meins".
        onNodeWithText(Texte.t(Res.string.done)).performClick()
        waitUntil(timeoutMillis = 10_000) { onMain { !vm.isEditMode && vm.saveState != SaveState.Saving } }
        assertEquals("Anders", server().meta.title)
    }

    @Test
    fun theScreenScrollsToTheSearchHit() = runComposeUiTest {
        // A text after the tour, whose block grows once its track has loaded.
        edit()
        // Adds a text after the tour and leaves edit mode, which saves it.
        onMain { vm.addTextElement(null); vm.commitTextEdit(vm.editingElementId!!, "Am Gipfel angekommen"); vm.toggleEditMode() }
        waitFor("saved") { !vm.isEditMode && vm.saveState != SaveState.Saving }
        onMain { vm.pendingScrollElementId = vm.openAlbum!!.elements.last().id }
        screen(this)
        // The text must be scrolled into view even though the tour block above it grows after its
        // track loads.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("📏", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitForIdle()
        val liste = onNodeWithTag("album-elements").getBoundsInRoot()
        val treffer = onNodeWithText("Am Gipfel angekommen").getBoundsInRoot()
        // The hit's bottom edge lies within the list's bounds.
        assertTrue(treffer.bottom <= liste.bottom, "hit ends at ${treffer.bottom}, list at ${liste.bottom}")
    }

    private companion object {
        /**
         * Two track points 10 minutes apart with elevations of 900 m and 950 m, so the tour has
         * elevation and duration data.
         */
        const val GPX = """<?xml version="1.0"?><gpx version="1.1" creator="test"><trk><name>Runde</name><trkseg>
<trkpt lat="47.40" lon="11.00"><ele>900</ele><time>2026-07-03T08:00:00Z</time></trkpt>
<trkpt lat="47.41" lon="11.01"><ele>950</ele><time>2026-07-03T08:10:00Z</time></trkpt></trkseg></trk></gpx>"""
    }
}
