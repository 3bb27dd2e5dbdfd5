/*
 * Drives ShareDialog and ContribScreen against the stub server started by MitServer. Each effect
 * is checked twice: in the composed UI and, through the view model's API, on the server. Most
 * tests begin with neuerLink, which prepares album "apfel" in the shared space, composes the
 * dialog and returns the URL it shows; shares then reads the server's list for that album. Waits
 * poll for up to 15 seconds because creating, listing and sending links finish asynchronously. The
 * last test calls isLocalOnlyAddress directly, without composing anything.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.mivano.mpd.api.MpdHttpException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

/** Share links and contributor links (CODE-MAP jobs 47–51) against the replacement server. */
@OptIn(ExperimentalTestApi::class)
class ShareDialogTest : MitServer() {

    /**
     * Blocks on the API call so that assertions can compare against the server's current share
     * list for album "apfel" in space "shared".
     */
    private fun shares() = runBlocking { vm.api.shareList(server.baseUrl, "shared", "apfel") }

    /** Opens the dialog for album "apfel" (or, as the lightbox does, its photo [file]), makes a link and returns it. */
    private fun ComposeUiTest.neuerLink(file: String? = null): String {
        // The album must exist before the dialog can make a link for it. In the photo case the
        // album-wide share is made first, so afterwards the album holds two shares.
        runBlocking { vm.api.createEmptyAlbum(server.baseUrl, "shared", "apfel") }
        // A photo's dialog also lists a link of the whole album.
        if (file != null) runBlocking { vm.api.shareCreate(server.baseUrl, "shared", "apfel") }
        if (file != null) foto("apfel", file)
        // The title is the file name for a photo and "Äpfel" for the whole album; the last
        // parameter is passed as an empty lambda.
        setContent { MitDiensten { ShareDialog(vm, "shared", "apfel", file ?: "Äpfel", file) {} } }
        onNodeWithText("Create link").performClick()
        // Polls with onAllNodes because onNode would throw while no node matches yet.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("/share/", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one match, so the new URL must be the only text containing
        // /share/. The node's Text property is a list of pieces, joined here into one string.
        return onNode(hasText("/share/", substring = true)).fetchSemanticsNode().config
            .let { it[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("") }
    }

    @Test
    fun `an album link with expiry shows its QR code and local-only warning and is listed`() = runComposeUiTest {
        val link = neuerLink()
        // The server reports its own base URL, so the link points back at the loopback address.
        assertTrue(link.startsWith(server.baseUrl + "/share/"))
        val share = shares().single()
        assertEquals(null, share.file)
        // With the dialog's defaults the link expires 30 days after creation, which is 30 × 86400
        // = 2,592,000 seconds, with 5 seconds of tolerance for timing.
        assertEquals(30 * 86400.0, share.expiresAt!! - share.createdAt!!, 5.0)
        // The warning appears because the link's host is the loopback address, which
        // isLocalOnlyAddress counts as local.
        onNodeWithText("only works in your own network", substring = true).assertExists()
        // The list of links loads after the link is made; the QR code is read once the dialog has settled.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("valid until", substring = true).fetchSemanticsNodes().size == 1 }
        val bild = onNodeWithContentDescription("QR code").captureToImage().toAwtImage()
        // Reads every pixel as a packed ARGB int, row by row, which is the layout
        // RGBLuminanceSource expects.
        val px = bild.getRGB(0, 0, bild.width, bild.height, null, 0, bild.width)
        val quelle = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bild.width, bild.height, px)))
        // The decoded QR text must equal the displayed URL exactly.
        assertEquals(link, QRCodeReader().decode(quelle).text)
    }

    @Test
    fun `a photo link carries its file and is copied`() = runComposeUiTest {
        val link = neuerLink("a.jpg")
        // Two shares exist here, the album's and the photo's; single picks the one that carries a
        // file.
        assertEquals("a.jpg", shares().single { it.file != null }.file)
        onNodeWithText("Copy").performClick()
        // Copy goes through MitServer's recording system services, so kopiert holds exactly the
        // one copied link.
        assertEquals(listOf(link), kopiert)
        // As the lightbox opens it, the title is the file name: the album's own link is listed under the album.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("apfel · No expiry").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun `a revoked link leaves the list and stops working on the server`() = runComposeUiTest {
        val link = neuerLink()
        // Revoke only appears once the list of links has loaded.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Revoke").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Revoke").performClick()
        // The server's list must be empty before the UI's empty state is checked.
        waitUntil(timeoutMillis = 15_000) { shares().isEmpty() }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("No links yet.").fetchSemanticsNodes().isNotEmpty() }
        // The token is the last path segment of the link. Once the link is revoked, the server
        // answers 404 for that token.
        val e = assertThrows<MpdHttpException> {
            runBlocking { vm.api.shareSendEmail(server.baseUrl, link.substringAfterLast('/'), "anna@example.org") }
        }
        assertEquals(404, e.code)
    }

    @Test
    fun `a link goes out by e-mail, a wrong address gets the server's answer`() = runComposeUiTest {
        val link = neuerLink()
        onNodeWithText("Send by e-mail").performClick()
        // The first attempt uses an incomplete address, so the server's validation message appears
        // in the dialog.
        onNode(hasText("E-mail address") and hasSetTextAction()).performTextInput("anna")
        onNodeWithText("Send").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Invalid e-mail address").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("E-mail address") and hasSetTextAction()).performTextReplacement("anna@example.org")
        onNodeWithText("Send").performClick()
        // The stub server writes each sent mail as a file into outbox under the data folder. A
        // null listing, while the folder is still missing, counts as empty.
        waitUntil(timeoutMillis = 15_000) { File(daten, "outbox").listFiles().orEmpty().isNotEmpty() }
        val mail = File(daten, "outbox").listFiles()!!.single().readText()
        assertTrue("To: anna@example.org" in mail && link in mail)
        // After a successful send, the earlier error message must be gone.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Invalid e-mail address").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `a contributor link is made, listed and revoked`() = runComposeUiTest {
        vm.contribOpen = true
        // ContribScreen is composed only while contribOpen is true, so clearing the flag removes
        // it from the tree.
        setContent { MitDiensten { if (vm.contribOpen) ContribScreen(vm) } }
        // Choosing the shared space, together with the folder name, gives the listed target
        // shared/einsendungen.
        onNodeWithText("Shared").performClick()
        onNode(hasText("Target folder") and hasSetTextAction()).performTextInput("einsendungen")
        onNodeWithText("Create upload link").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(server.baseUrl + "/contrib/", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("shared/einsendungen", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("einsendungen"), runBlocking { vm.api.contribList(server.baseUrl) }.map { it.folderName })
        onNodeWithText("Revoke").performClick()
        waitUntil(timeoutMillis = 15_000) { runBlocking { vm.api.contribList(server.baseUrl) }.isEmpty() }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("No upload links yet.").fetchSemanticsNodes().isNotEmpty() }
        // This button closes the screen by clearing contribOpen, which waitForIdle lets settle
        // before the check.
        onNodeWithContentDescription("Upload links").performClick()
        waitForIdle()
        assertFalse(vm.contribOpen)
    }

    @Test
    fun `local-only addresses are told apart from public ones`() {
        // Loopback, the private ranges 10/8, 172.16/12 and 192.168/16, link-local 169.254/16, an
        // IPv6 unique local address, and host names under .box and .local all count as local-only.
        listOf("http://localhost:5001", "https://127.0.0.1/share/x", "https://192.168.1.2:5001", "http://10.0.0.7",
            "http://172.20.1.1", "https://nas.fritz.box", "https://diary.local", "http://[fd00::1]:80", "http://169.254.3.4")
            .forEach { assertTrue(isLocalOnlyAddress(it), it) }
        listOf("https://diary.example.org/share/x", "http://172.32.0.1", "http://8.8.8.8", "kein url")
            .forEach { assertFalse(isLocalOnlyAddress(it), it) }
    }
}
