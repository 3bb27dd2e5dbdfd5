/*
 * Tests LightboxScreen, its info panel and its editor against a StubServer. Before each test the
 * default locale is set to English and the app's Preferences are cleared. Three blank 64×48 JPEGs
 * are written to folder "urlaub", an admin AppViewModel logs in, and the album is created with
 * a.jpg as cover and opened. Setup only finishes once all three photos have loaded. zeige composes
 * the lightbox with an image loader and a UriHandler that records opened links, and a close sets
 * geschlossen. Results are checked through vm.api and the files in the data folder. Some tests
 * call the view model or DesktopSystemDienste directly without composing anything.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.test.click
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import de.mivano.mpd.onMain
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import de.mivano.mpd.AppState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.DesktopPlattform
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.PhotoEditParams
import de.mivano.mpd.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import java.util.Locale
import java.util.prefs.Preferences
import javax.imageio.ImageIO
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap

/**
 * The lightbox (CODE-MAP jobs 33–42) as Main composes it for an open album, with the view model
 * logged in as admin against the replacement server on 127.0.0.1.
 */
@OptIn(ExperimentalTestApi::class)
class LightboxTest {
    @TempDir lateinit var daten: File
    private lateinit var server: StubServer
    private lateinit var vm: AppViewModel
    private var geschlossen = false
    private val geoeffnet = ArrayList<String>()

    @BeforeEach
    fun start() {
        Locale.setDefault(Locale.ENGLISH)
        Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() }
        server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123")
        // Three photos without EXIF, 64×48 px, made into the album "urlaub".
        for (n in listOf("a", "b", "c")) ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
            File(daten, "spaces/shared/urlaub/$n.jpg").apply { parentFile.mkdirs() })
        // onMain runs its block on the main thread and returns the result, so the view model is
        // created and used there.
        vm = onMain { AppViewModel(DesktopPlattform()) }
        onMain { vm.serverUrl = server.baseUrl; vm.username = "admin"; vm.password = "geheim-123"; vm.login() }
        waitFor { vm.state is AppState.LoggedIn }
        runBlocking { vm.api.createAlbum(server.baseUrl, "shared", "urlaub", "a.jpg") }
        onMain { vm.openAlbum(AlbumSummary("urlaub", "shared")) }
        // Waits for all three photos and the end of loading, so every test starts from a fully
        // loaded album.
        waitFor { vm.openAlbum?.photos?.size == 3 && !vm.albumLoading }
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Polls outside a compose test: cond runs on the main thread every 20 ms, and the test fails
     * after 15 seconds.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!onMain(cond)) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    /**
     * Throws if no photo in the open album has that file name.
     */
    private fun foto(name: String): Photo = vm.openAlbum!!.photos.first { it.file == name }
    private fun bild(name: String) = ImageIO.read(File(daten, "spaces/shared/urlaub/$name"))
    /**
     * Reads the album's elements from the server, in their stored order, as file names.
     */
    private fun albumDateien() = runBlocking { vm.api.album(server.baseUrl, "shared", "urlaub") }
        .raw["elements"]!!.jsonArray.map { it.jsonObject["file"]!!.jsonPrimitive.content }

    private fun ComposeUiTest.zeige(start: Int = 0) {
        val loader = ImageLoader.Builder(PlatformContext.INSTANCE)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { vm.api.httpClient() })) }.build()
        val photos = vm.openAlbum!!.photos
        // Records each opened link instead of handing it to a browser, so a test can check the
        // exact URL.
        val uris = object : UriHandler { override fun openUri(uri: String) { geoeffnet += uri } }
        setContent {
            CompositionLocalProvider(LocalSystemDienste provides DesktopSystemDienste(vm.plattform.settings), LocalUriHandler provides uris) {
                // start is the index of the first photo shown; the close callback sets
                // geschlossen.
                LightboxScreen(vm, "urlaub", photos, false, loader, start, { geschlossen = true }, fromAlbum = true)
            }
        }
        waitForIdle()
    }

    private fun ComposeUiTest.warteAuf(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `arrow keys browse the photos and dragging down closes the lightbox`() = runComposeUiTest {
        zeige()
        // The counter shows the position, counting from 1, out of the 3 photos.
        onNodeWithText("1 / 3").assertExists()
        onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        warteAuf("2 / 3")
        onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        warteAuf("1 / 3")
        assertFalse(geschlossen)
        // A drag from 60 % of the vertical centre down to the bottom edge must close the lightbox.
        onRoot().performTouchInput { swipeDown(centerY * 0.6f, bottom, 300) }
        waitUntil(timeoutMillis = 5_000) { geschlossen }
    }

    @Test
    fun `the star marks the photo as a favourite on the server`() = runComposeUiTest {
        zeige()
        onNodeWithContentDescription("Add to favourites").performClick()
        // Favourites are kept on the server as album "favoriten"; runCatching counts a failing
        // read as not yet done.
        waitUntil(timeoutMillis = 15_000) { runCatching { runBlocking { vm.api.album(server.baseUrl, "shared", "favoriten") } }.getOrNull()
            ?.raw?.get("elements")?.jsonArray?.any { it.jsonObject["file"]?.jsonPrimitive?.content == "a.jpg" } == true }
        // The star changes once the answer has come back to the program.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("Remove from favourites").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `a confirmed delete removes the photo from the album and closes`() = runComposeUiTest {
        // start = 1 opens on b.jpg.
        zeige(start = 1)
        onNodeWithContentDescription("Delete").performClick()
        onNodeWithText("Delete b.jpg?").assertExists()
        // This time the node with the text Delete is the confirm button of the dialog, unlike the
        // icon clicked above.
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 15_000) { geschlossen }
        // The remaining order is a, c, and the file itself is gone from the folder.
        assertEquals(listOf("a.jpg", "c.jpg"), albumDateien())
        assertFalse(File(daten, "spaces/shared/urlaub/b.jpg").exists())
    }

    @Test
    fun `the info panel shows date and place, and the coordinates open OpenStreetMap`() = runComposeUiTest {
        // Date, latitude, longitude and altitude are stored on the server before the lightbox
        // opens.
        runBlocking { vm.api.saveExif(server.baseUrl, "shared", "urlaub", "a.jpg", "2021-06-05T14:30", 52.5, 13.4, 34.0, null) }
        zeige()
        onRoot().performKeyInput { pressKey(Key.I) }
        // Coordinates are shown with five decimals, e.g. 52.5 as 52.50000.
        warteAuf("52.50000, 13.40000")
        onNodeWithText("34 m", substring = true).assertExists()
        onNodeWithText("52.50000, 13.40000").performClick()
        // Clicking the coordinates opens kartenLink for them, once, through the recording
        // UriHandler.
        assertEquals(listOf(kartenLink(52.5, 13.4)), geoeffnet)
        // A photo without EXIF shows no place.
        onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        warteAuf("b.jpg")
        waitForIdle()
        // b.jpg has no EXIF, so no Location row may be composed.
        assertTrue(onAllNodesWithText("Location").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `an i typed into a field of the info panel stays there`() = runComposeUiTest {
        zeige()
        onRoot().performKeyInput { pressKey(Key.I) }
        warteAuf("File name")
        onNodeWithText("File name").performClick().performKeyInput { pressKey(Key.I) }
        waitForIdle()
        onNodeWithText("File name").assertExists()
    }

    @Test
    fun `the day route of the photo's date opens the trails on that day`() = runComposeUiTest {
        // Only a date is stored, without coordinates.
        runBlocking { vm.api.saveExif(server.baseUrl, "shared", "urlaub", "a.jpg", "2021-06-05T14:30", null, null, null, null) }
        zeige()
        onRoot().performKeyInput { pressKey(Key.I) }
        warteAuf("Route of the day")
        onNodeWithText("Route of the day").performClick()
        // The button opens the trails and sets their date to the photo's day.
        assertEquals("2021-06-05", vm.trailsDate)
        assertTrue(vm.trailsOpen)
    }

    @Test
    fun `date, time, pin and altitude written through the view model show after a reload`() {
        val a = foto("a.jpg")
        // Date and time 14:30 must come back as "2021:06:05 14:30:00".
        assertTrue(runBlocking { vm.writeExif(a, "2021-06-05", "14:30", 52.5, 13.4, 34.0) }.isSuccess)
        // A date without a time is not sent.
        assertTrue(runBlocking { vm.writeExif(a, "1999-01-01", null, null, null, null) }.isSuccess)
        // Read back from the server, which must still hold the first call's values.
        val exif = runBlocking { vm.api.exif(server.baseUrl, "shared", "urlaub", "a.jpg") }
        assertEquals("2021:06:05 14:30:00", exif.datetime)
        // The altitude 34.0 comes back as the whole number 34.
        assertEquals(52.5, exif.gps?.lat); assertEquals(13.4, exif.gps?.lon); assertEquals(34, exif.gps?.altitude)
    }

    @Test
    fun `a rename onto a taken name shows the collision and the photo keeps its place`() = runComposeUiTest {
        zeige()
        onRoot().performKeyInput { pressKey(Key.I) }
        warteAuf("File name")
        // Replacing the name with "c" collides with the existing c.jpg.
        onNodeWithText("File name").performTextReplacement("c")
        onNodeWithText("Umbenennen").performScrollTo().performClick()
        warteAuf("'c.jpg' existiert bereits.")
        onNodeWithText("Rename a.jpg to c.jpg?").assertExists()
        onNodeWithText("Ja").performClick()
        // After confirming, a.jpg becomes c_2.jpg and keeps the first place, both on the server
        // and in the view model's list.
        waitUntil(timeoutMillis = 15_000) { albumDateien() == listOf("c_2.jpg", "b.jpg", "c.jpg") }
        waitUntil(timeoutMillis = 15_000) { vm.openAlbum?.photos?.firstOrNull()?.file == "c_2.jpg" }
    }

    @Test
    fun `the editor rotates the photo on the server`() = runComposeUiTest {
        zeige()
        onNodeWithContentDescription("Edit").performClick()
        onNodeWithText("Rotate").performClick()
        onNodeWithText("Save").performClick()
        // One turn swaps 64×48 to 48×64; runCatching treats a failing read of the file as not yet
        // done.
        waitUntil(timeoutMillis = 15_000) { runCatching { bild("a.jpg").let { it.width == 48 && it.height == 64 } }.getOrDefault(false) }
        // The editor must close after saving.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Rotate").fetchSemanticsNodes().isEmpty() }
        // The view model keeps an entry for the edited photo.
        assertTrue(vm.editVersions.containsKey("a.jpg"))
    }

    @Test
    fun `a drag over the editor reaches neither the lightbox nor the info panel below it`() = runComposeUiTest {
        zeige()
        onNodeWithContentDescription("Edit").performClick()
        // Drags down and then up over the open editor; neither may close the lightbox nor open the
        // info panel.
        onRoot().performTouchInput { swipeDown(centerY * 0.6f, bottom, 300) }
        onRoot().performTouchInput { swipeUp(centerY * 1.2f, centerY * 0.3f, 300) }
        waitForIdle()
        assertFalse(geschlossen)
        onNodeWithText("Rotate").assertExists()
        onNodeWithText("File name").assertDoesNotExist()
    }

    @Test
    fun `a crop after a quarter turn and a flip saves the part framed in the editor`() {
        // Four coloured quarters, so that the parts of the picture can be told apart.
        val quelle = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        // Red top left, green top right, blue bottom left, white bottom right.
        for (x in 0 until 64) for (y in 0 until 48) quelle.setRGB(x, y, if (y < 24) (if (x < 32) 0xFF0000 else 0x00FF00) else (if (x < 32) 0x0000FF else 0xFFFFFF))
        ImageIO.write(quelle, "jpg", File(daten, "spaces/shared/urlaub/a.jpg"))
        runBlocking {
            // Rotation -270, the first flip flag set, zero for the four values, and a crop of the
            // upper half given in fractions of the turned picture.
            DesktopSystemDienste(vm.plattform.settings).saveEditedPhoto(vm, foto("a.jpg"), -270, true, false, 0f,
                0f, 0f, 0f, androidx.compose.ui.geometry.Rect(0f, 0f, 1f, 0.5f))
        }
        // -270° is 90°: the 64×48 photo turns to 48×64, and the upper half of it is kept.
        val gespeichert = bild("a.jpg")
        // The turned picture is 48 wide, and half of its 64 px height is 32.
        assertEquals(48 to 32, gespeichert.width to gespeichert.height)
        // The crop frame is drawn on cropPreviewBitmap: the saved photo is that part of it.
        val gezeigt = cropPreviewBitmap(quelle.toComposeImageBitmap(), -270, true, false, 0f).toPixelMap()
        // Two points, in the left and the right half of the saved picture, are compared with the
        // preview.
        for ((x, y) in listOf(12 to 16, 36 to 16)) {
            val soll = gezeigt[x, y].toArgb(); val ist = gespeichert.getRGB(x, y)
            // Each of the three colour channels may differ by less than 60, which allows for JPEG
            // changes.
            assertTrue((0..2).all { Math.abs((soll shr it * 8 and 255) - (ist shr it * 8 and 255)) < 60 }, "at $x,$y: ${Integer.toHexString(ist)}")
        }
    }

    @Test
    fun `a brightness edit saves the colour that the editor's preview shows`() {
        val quelle = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) quelle.setRGB(x, y, 0x008000)
        ImageIO.write(quelle, "jpg", File(daten, "spaces/shared/urlaub/a.jpg"))
        // Read after a JPEG round trip, since the stored colour may differ from the written
        // 0x008000.
        val vorher = bild("a.jpg").getRGB(32, 24)
        runBlocking { DesktopSystemDienste(vm.plattform.settings).saveEditedPhoto(vm, foto("a.jpg"), 0, false, false, 0f, 30f, 0f, 0f, null) }
        // The preview (colorFilter) scales each channel by 1 + brightness / 100: green 128 shows as 166.
        val ist = bild("a.jpg").getRGB(32, 24)
        // Each channel times 1.3 must be within 5 of the saved value; zero channels stay zero.
        assertTrue((0..2).all { Math.abs((vorher shr it * 8 and 255) * 1.3 - (ist shr it * 8 and 255)) < 5 }, Integer.toHexString(ist))
    }

    @Test
    fun `a corner of the crop frame is still grabbed after the editor shrinks`() = runComposeUiTest {
        // The size is state so the editor can be shrunk in place.
        var groesse by mutableStateOf(400.dp)
        var crop by mutableStateOf(Rect(0f, 0f, 1f, 1f))
        val bild = ImageBitmap(100, 100)
        setContent { Box(Modifier.size(groesse).testTag("crop")) { CropEditor(bild, crop, { crop = it }, Modifier.fillMaxSize()) } }
        // A first touch starts the editor's gesture handler at the old size.
        onNodeWithTag("crop").performTouchInput { click(center) }
        groesse = 200.dp; waitForIdle()
        // Starts 2 px inside the new bottom-right corner and makes 40 moves of 2 px up and left,
        // 80 px in all; the corner has to be grabbed at the new size.
        onNodeWithTag("crop").performTouchInput { down(Offset(width - 2f, height - 2f)); repeat(40) { moveBy(Offset(-2f, -2f)) }; up() }
        // Both edges must have moved in from 1 to below 0.9.
        assertTrue(crop.right < 0.9f && crop.bottom < 0.9f, "$crop")
    }

    @Test
    fun `reset in the editor restores the original`() = runComposeUiTest {
        // A 90° turn on the server before the lightbox opens makes the file 48 px wide.
        runBlocking { vm.api.editPhoto(server.baseUrl, "shared", "urlaub", "a.jpg", PhotoEditParams(rotation = 90)) }
        assertEquals(48, bild("a.jpg").width)
        zeige()
        onNodeWithContentDescription("Edit").performClick()
        onNodeWithText("Reset to original").performClick()
        // The second click confirms; the file must come back 64 px wide.
        onNodeWithText("Reset").performClick()
        waitUntil(timeoutMillis = 15_000) { runCatching { bild("a.jpg").width }.getOrNull() == 64 }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Rotate").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `share offers the link share for the photo`() = runComposeUiTest {
        // start = 2 opens on c.jpg.
        zeige(start = 2)
        onNodeWithContentDescription("Share").performClick()
        onNodeWithText("Share with a link").performClick()
        // photoShare holds space, album and file of the photo being shared.
        assertEquals(Triple("shared", "urlaub", "c.jpg"), vm.photoShare)
        warteAuf("Share “c.jpg”")
        onNodeWithText("Close").performClick()
        waitForIdle()
        // Closing the dialog clears photoShare.
        assertNull(vm.photoShare)
    }
}
