package de.mivano.mpd.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Rendert ein PDF mit Apache PDFBox zu Seitenbildern (Plattform-Bitmap → Compose).
 * Eine Instanz hält das geparste Dokument offen und serialisiert das Rendern per `synchronized`;
 * [close] gibt Datei-Handle und Speicher frei.
 */
class PdfDokument(datei: File) : AutoCloseable {
    private val dokument: PDDocument = Loader.loadPDF(datei)
    private val renderer = PDFRenderer(dokument)

    val seiten: Int get() = dokument.numberOfPages

    /** Seite [index] (0-basiert) rasterisiert, dabei in die Fläche [breitePx]×[hoehePx] eingepasst. */
    fun seite(index: Int, breitePx: Float, hoehePx: Float, dichte: Float): ImageBitmap? = runCatching {
        // Locks on the document so renders from several threads on this instance run one at a
        // time.
        synchronized(dokument) {
            // An index outside 0 until seiten throws here, and runCatching turns that into null.
            val rect = dokument.getPage(index).mediaBox
            val faktor = seitenSkalierung(rect.width.toInt(), rect.height.toInt(), breitePx, hoehePx, dichte)
            val img: BufferedImage = renderer.renderImage(index, faktor)
            img.toComposeImageBitmap()
        }
    }.getOrNull()

    override fun close() {
        // Failures while closing are ignored, so close never throws.
        runCatching { dokument.close() }
    }
}
