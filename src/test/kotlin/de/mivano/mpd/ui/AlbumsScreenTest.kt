/*
 * Drives AlbumsScreen inside MitDiensten against the stub server, using the shared vm and who.
 * Albums are created directly through vm.api before the screen is composed. Each test then clicks,
 * swipes or types, and checks the composed nodes as well as what the server or the data folder
 * holds afterwards. leer makes empty albums, serverAlbum reads one summary back, zeige composes
 * the screen behind an optional visibility switch, warteAuf waits up to 15 seconds for a text, and
 * kachelMenue opens a tile's More menu and picks an entry.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.test.click
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import de.mivano.mpd.waitFor
import de.mivano.mpd.onMain
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipe
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.ThumbCrop
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The Albums tab (CODE-MAP jobs 7–15) as Main composes it, against the replacement server. */
@OptIn(ExperimentalTestApi::class)
class AlbumsScreenTest : MitServer() {

    /**
     * Each name gets its own blocking call, in the order given, all in one space.
     */
    private fun leer(vararg namen: String, space: String = "shared") =
        namen.forEach { runBlocking { vm.api.createEmptyAlbum(server.baseUrl, space, it) } }

    /**
     * Looks the album up by folder name in the full list; null once it is gone, as after a delete.
     */
    private fun serverAlbum(name: String): AlbumSummary? = runBlocking { vm.api.albums(server.baseUrl) }.firstOrNull { it.name == name }

    /**
     * gezeigt is read inside composition, so a test can hand in a lambda over mutable state and
     * remove or restore the screen by changing that state.
     */
    private fun ComposeUiTest.zeige(gezeigt: () -> Boolean = { true }) {
        val loader = imageLoader()
        setContent { MitDiensten { if (gezeigt()) AlbumsScreen(vm, who, loader) } }
    }

    /**
     * Succeeds as soon as any node carries exactly this text, dialogs included.
     */
    private fun ComposeUiTest.warteAuf(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the single More button, so it fits tests with one tile; tests with several tiles index
     * the More nodes instead.
     */
    private fun ComposeUiTest.kachelMenue(eintrag: String) {
        onNodeWithContentDescription("More").performClick()
        onNodeWithText(eintrag).performClick()
    }

    @Test
    fun `albums are listed by title and follow the space filter`() = runComposeUiTest {
        // Two shared and one personal album, created in an order that differs from the title
        // order.
        leer("zebra", "apfel"); leer("mein", space = "personal")
        zeige(); warteAuf("zebra")
        // The left edges taken in title order must already be ascending, so the tiles are laid out
        // by title across both spaces.
        val links = listOf("apfel", "mein", "zebra").map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(links.sorted(), links)
        onNodeWithText("All").performClick()
        onNodeWithText("Shared").performClick()
        waitForIdle()
        onNodeWithText("mein").assertIsDisplayed()
        assertTrue(onAllNodesWithText("zebra").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `the scrubber jumps to the end and the position survives leaving the tab`() = runComposeUiTest {
        // "%02d" pads to two digits, so album01 to album25 sort by number when sorted as text.
        leer(*Array(25) { "album%02d".format(it + 1) })
        var gezeigt by mutableStateOf(true)
        zeige { gezeigt }; warteAuf("album01")
        // A drag 8 px inside the right edge, from 40 % of the height to 2 px above the bottom,
        // goes through the scrubber and must bring album25 into view.
        onRoot().performTouchInput { swipe(Offset(width - 8f, height * 0.4f), Offset(width - 8f, height - 2f), 400) }
        warteAuf("album25")
        // Takes the screen out of composition; the index kept in vm must then be beyond 12 of the
        // 25 albums.
        gezeigt = false; waitForIdle()
        assertTrue(vm.albumsScrollIndex > 12)
        // After the screen returns, album01 is not composed, so the list restored the stored
        // position instead of starting at the top.
        gezeigt = true; warteAuf("album25")
        assertTrue(onAllNodesWithText("album01").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `the scrubber still reaches the end after the window shrinks`() = runComposeUiTest {
        leer(*Array(25) { "album%02d".format(it + 1) })
        // The height is state so the same composition can be shrunk in place.
        var hoehe by mutableStateOf(700.dp)
        val loader = imageLoader()
        setContent { MitDiensten { Box(Modifier.fillMaxWidth().height(hoehe)) { AlbumsScreen(vm, who, loader) } } }
        warteAuf("album01")
        // A first touch starts the scrubber's gesture handler at the old height.
        onRoot().performTouchInput { click(Offset(width - 8f, 100f)) }
        // Halving the box after the first touch checks that the scrubber maps later drags by the
        // new height; the drag must still reach album25.
        hoehe = 350.dp; waitForIdle()
        onRoot().performTouchInput { swipe(Offset(width - 8f, 100f), Offset(width - 8f, 450f), 400) }
        warteAuf("album25")
    }

    @Test
    fun `a tile opens its album`() = runComposeUiTest {
        leer("apfel")
        zeige(); warteAuf("apfel")
        onNodeWithText("apfel").performClick()
        // Waits for both the right album and the end of loading, so the album is not only selected
        // but also loaded.
        waitUntil(timeoutMillis = 15_000) { vm.openAlbum?.summary?.name == "apfel" && !vm.albumLoading }
    }

    @Test
    fun `an album is made from a server folder with the chosen cover`() = runComposeUiTest {
        // Two photos in folder "sommer" with no album yet, so the New album dialog offers that
        // folder.
        foto("sommer", "a.jpg"); foto("sommer", "b.jpg")
        zeige(); waitForIdle()
        onNodeWithContentDescription("New album").performClick()
        warteAuf("sommer")
        onNodeWithText("sommer").performClick()
        // The cover choice shows the photos by content description; picking b.jpg rather than the
        // first photo checks that the chosen cover is sent.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasContentDescription("b.jpg")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasContentDescription("b.jpg")).performClick()
        warteAuf("sommer")
        assertEquals("b.jpg", serverAlbum("sommer")?.thumbnail)
        // The album is stored as album.json inside the photo folder itself.
        assertTrue(File(daten, "spaces/shared/sommer/album.json").isFile)
    }

    @Test
    fun `an empty album needs a name, then is made and opened`() = runComposeUiTest {
        zeige(); waitForIdle()
        onNodeWithContentDescription("New album").performClick()
        // With no folder lacking an album, the dialog shows this notice.
        warteAuf("Every folder already has an album.")
        onNodeWithText("Empty album").performClick()
        // Create stays disabled while the title field is empty.
        onNodeWithText("Create").assertIsNotEnabled()
        onNodeWithText("Album title").performTextInput("urlaub")
        onNodeWithText("Create").assertIsEnabled().performClick()
        waitUntil(timeoutMillis = 15_000) { vm.openAlbum?.summary?.name == "urlaub" }
        assertEquals("urlaub", serverAlbum("urlaub")?.title)
    }

    @Test
    fun `a rename from the tile menu reaches the server and the list`() = runComposeUiTest {
        leer("apfel")
        zeige(); warteAuf("apfel")
        kachelMenue("Rename")
        // The title changes while the folder name stays "apfel", which is why serverAlbum still
        // finds it under that name.
        onNode(hasSetTextAction()).performTextReplacement("Äpfel 2024")
        // Several nodes read "Rename"; the first of them is clicked to confirm.
        onAllNodesWithText("Rename")[0].performClick()
        warteAuf("Äpfel 2024")
        assertEquals("Äpfel 2024", serverAlbum("apfel")?.title)
    }

    @Test
    fun `the cover is set from the tile menu and drops the old crop`() = runComposeUiTest {
        foto("sommer", "a.jpg"); foto("sommer", "b.jpg")
        // The album starts with a.jpg as its cover, so the menu has a cover to replace.
        runBlocking { vm.api.createAlbum(server.baseUrl, "shared", "sommer", "a.jpg") }
        zeige(); warteAuf("sommer")
        kachelMenue("Choose cover")
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasContentDescription("b.jpg")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasContentDescription("b.jpg")).performClick()
        waitUntil(timeoutMillis = 15_000) { serverAlbum("sommer")?.thumbnail == "b.jpg" }
        // Setting a new cover must also clear the stored crop.
        assertNull(serverAlbum("sommer")?.thumbnailCrop)
    }

    @Test
    fun `the cover crop is saved square in pixels and reset, and needs a cover`() = runComposeUiTest {
        // "leer" has no cover and sorts before "sommer" by title, so its More button is node 0 and
        // the one of sommer is node 1.
        leer("leer")
        foto("sommer", "a.jpg")
        runBlocking { vm.api.createAlbum(server.baseUrl, "shared", "sommer", "a.jpg") }
        zeige(); warteAuf("sommer")
        // The album without a cover gets the code's own answer.
        onAllNodes(hasContentDescription("More"))[0].performClick()
        onNodeWithText("Crop cover").performClick()
        // Cropping an album without a cover opens no editor and only shows this snackbar.
        waitUntil(timeoutMillis = 5_000) { vm.snackbar.currentSnackbarData?.visuals?.message == "Choose a cover first." }
        onAllNodes(hasContentDescription("More"))[1].performClick()
        onNodeWithText("Crop cover").performClick()
        // Waits until Apply is enabled; runCatching turns the failing assertion into false while
        // waiting.
        waitUntil(timeoutMillis = 15_000) { runCatching { onNodeWithText("Apply").assertIsEnabled() }.isSuccess }
        // A small move of the frame squares it in pixels: for the 64×48 photo, 48 px are 0.75 of the width.
        onNodeWithText("Drag the frame", substring = true).performTouchInput {
            // Presses in the horizontal middle, 170 dp below the bottom of the hint text, and
            // drags 40 px to the right.
            val mitte = Offset(width / 2f, height + 170.dp.toPx())
            swipe(mitte, mitte + Offset(40f, 0f), 300)
        }
        onNodeWithText("Apply").performClick()
        waitUntil(timeoutMillis = 15_000) { serverAlbum("sommer")?.thumbnailCrop != null }
        // For the 64×48 photo, a square of 48×48 px is 48/64 = 0.75 of the width and 48/48 = 1 of
        // the height.
        assertEquals(0.75f to 1f, serverAlbum("sommer")!!.thumbnailCrop!!.let { it.w to it.h })
        warteAuf("sommer")
        onAllNodes(hasContentDescription("More"))[1].performClick()
        onNodeWithText("Crop cover").performClick()
        // Reset in the crop dialog removes the crop on the server.
        onNodeWithText("Reset").performClick()
        waitUntil(timeoutMillis = 15_000) { serverAlbum("sommer")?.thumbnailCrop == null }
    }

    @Test
    fun `the tile shows the stored crop of its cover`() = runComposeUiTest {
        // Left half red, right half blue; the crop keeps the right half.
        val bild = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 32) bild.setRGB(x, y, if (x < 32) 0xFF0000 else 0x0000FF)
        ImageIO.write(bild, "jpg", File(daten, "spaces/shared/sommer/a.jpg").apply { parentFile.mkdirs() })
        runBlocking { vm.api.createAlbum(server.baseUrl, "shared", "sommer", "a.jpg") }
        // onMain runs the call on the main thread; waitFor then polls the server until the crop is
        // stored, before the screen is composed.
        onMain { vm.setCoverCrop(AlbumSummary("sommer", "shared"), ThumbCrop(0.5f, 0f, 0.5f, 1f)) {} }
        waitFor("crop") { serverAlbum("sommer")?.thumbnailCrop != null }
        zeige(); warteAuf("sommer")
        // Samples the tile at a tenth of its width and half its height; without the crop that spot
        // would show the red half. Blue above 150 and red below 100 allow for JPEG shifts instead
        // of exact colours.
        waitUntil(timeoutMillis = 15_000) {
            val kachel = onAllNodes(hasContentDescription("sommer"))[0].captureToImage().toAwtImage()
            val rgb = kachel.getRGB(kachel.width / 10, kachel.height / 2)
            (rgb and 0xFF) > 150 && (rgb shr 16 and 0xFF) < 100
        }
    }

    @Test
    fun `a deleted album comes back with Undo`() = runComposeUiTest {
        leer("apfel")
        zeige(); warteAuf("apfel")
        kachelMenue("Delete")
        // Confirms with the first node labelled Delete.
        onAllNodesWithText("Delete")[0].performClick()
        // Waits until the album is gone on the server, so Undo has to create it again.
        waitUntil(timeoutMillis = 15_000) { serverAlbum("apfel") == null }
        onNodeWithText("Undo").performClick()
        waitUntil(timeoutMillis = 15_000) { serverAlbum("apfel") != null }
        warteAuf("apfel")
    }

    @Test
    fun `share_enabled off turns the tile's Share entry off`() = runComposeUiTest {
        leer("apfel")
        // Sharing is switched off on the server before the screen is composed.
        runBlocking { vm.api.updateAppSettings(server.baseUrl, buildJsonObject { put("share_enabled", JsonPrimitive(false)) }) }
        zeige(); warteAuf("apfel")
        // The entry is only checked after the view model has picked up the flag.
        waitUntil(timeoutMillis = 15_000) { vm.appSettings?.shareEnabled == false }
        onNodeWithContentDescription("More").performClick()
        // The entry stays in the menu, with a changed label, but disabled.
        onNodeWithText("Sharing is turned off").assertIsNotEnabled()
    }

    @Test
    fun `the tile's Share entry opens the share dialog`() = runComposeUiTest {
        leer("apfel")
        zeige(); warteAuf("apfel")
        kachelMenue("Share album")
        warteAuf("Share “apfel”")
        onNodeWithText("Close").performClick()
        waitForIdle()
        // Closing the dialog must clear tileShareAlbum in the view model.
        assertNull(vm.tileShareAlbum)
    }
}
