package de.mivano.mpd.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.qr_description
import java.net.URI
import java.util.Locale
import kotlin.math.floor
import kotlin.math.min
import org.jetbrains.compose.resources.stringResource

/**
 * QR-Code aus einem Text erzeugen und zeichnen. Die Matrix wird mit ZXing
 * berechnet. Quiet Zone, schwarz auf weiss, ist immer mit dabei.
 */

val QR_HINTS = mapOf(
    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    EncodeHintType.CHARACTER_SET to "UTF-8",
    EncodeHintType.MARGIN to 2,
)

/** Hintergrund immer reines Weiss. */
val QrPaper = Color.White

/**
 * Nur ein Hinweis für den Benutzer; nicht für Sicherheitsentscheidungen.
 * Erkennt bekannte lokale Namen/Suffixe, IPv6-Loopback/ULA/Link-Local,
 * 127.0.0.0/8, 169.254/16 und RFC1918 (10/8, 172.16/12, 192.168/16).
 */
internal fun isLocalOnlyAddress(baseUrl: String): Boolean {
    // Unparsable URLs or ones without a host give false. Brackets are stripped so an IPv6 literal
    // compares as plain "::1".
    val host = runCatching { URI(baseUrl).host }.getOrNull()
        ?.lowercase(Locale.ROOT)?.trim('[', ']') ?: return false
    if (host == "localhost" || host == "::1") return true
    if (host.endsWith(".local") || host.endsWith(".lan") ||
        host.endsWith(".home") || host.endsWith(".internal") ||
        host.endsWith(".fritz.box") || host == "fritz.box") return true
    // These are text prefixes of IPv6 literals: fc/fd for unique-local, fe80: for link-local.
    if (host.contains(':') && (host.startsWith("fd") || host.startsWith("fc") || host.startsWith("fe80:"))) return true
    val p = host.split(".")
    if (p.size != 4) return false
    // This return leaves the function, so a non-numeric or empty part means not IPv4.
    val n = p.map { it.toIntOrNull() ?: return false }
    if (n.any { it !in 0..255 }) return false
    return n[0] == 10 || n[0] == 127 || (n[0] == 192 && n[1] == 168) ||
        (n[0] == 172 && n[1] in 16..31) ||
        (n[0] == 169 && n[1] == 254)
}

internal fun qrMatrix(content: String): BitMatrix? = runCatching {
    // Size 0 lets ZXing use one pixel per module plus margin. Encoder errors, such as empty
    // content, give null.
    QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, QR_HINTS)
}.getOrNull()

/** Zeichnet den QR-Code zentriert mit ganzzahliger Zellengrösse. */
@Composable
internal fun QrCodeImage(content: String, sizePx: Int = 720, modifier: Modifier = Modifier) {
    // Without a matrix nothing is drawn. Encoding runs again only when content changes.
    val matrix = remember(content) { qrMatrix(content) } ?: return
    val beschreibung = stringResource(Res.string.qr_description)
    val sizeDp = with(LocalDensity.current) { sizePx.toDp() }
    Canvas(
        modifier
            .defaultMinSize(sizeDp, sizeDp)
            .semantics { contentDescription = beschreibung },
    ) {
        // Example: version 1 with margin 2 is 25 modules. On 720 px the cell is floor(28.8)=28 and
        // the rim floor(20/2)=10.
        val w = matrix.width
        val h = matrix.height
        // größte ganzzahlige Zelle, die in beide Richtungen passt
        val zellGroesse = floor(min(size.width / w, size.height / h))
        // Matrix zentrieren, Ränder auf ganze Pixel abgerundet
        val randX = floor((size.width - w * zellGroesse) / 2f)
        val randY = floor((size.height - h * zellGroesse) / 2f)
        // White fills the whole canvas first, covering the margin and the centering rim. Below one
        // pixel per module the cell is 0 and only white shows.
        drawRect(QrPaper)
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (matrix[x, y]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(randX + x * zellGroesse, randY + y * zellGroesse),
                        size = Size(zellGroesse, zellGroesse),
                    )
                }
            }
        }
    }
}
