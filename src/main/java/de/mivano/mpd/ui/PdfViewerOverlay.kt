/*
 * Shows the view model's currently open PDF as a full-screen black overlay with a close button,
 * the title and a vertically scrolling list of pages. The file is downloaded into the "documents"
 * cache subfolder and opened off the main thread, and the result goes into either the renderer or
 * the error state. Both states are keyed on the PDF URL, so switching documents starts again from
 * empty. Each page is rendered to a bitmap in the background once the document exists, and
 * disposal closes it. A separate helper computes a fit-to-window scale factor for a page given in
 * PDF points.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.pdf_load_failed_reason
import de.mivano.mpd.shared.res.pdf_page
import de.mivano.mpd.state.Texte
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Bildschirmfüllender PDF-Betrachter. Lädt das PDF über die API in den Unterordner
 * "documents" des Cache-Ordners der Plattform und zeigt es an.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PdfViewerOverlay(vm: AppViewModel) {
    // With no open PDF nothing is composed, and the back handler is not registered either.
    val pdf = vm.openPdf ?: return
    BackHandler { vm.closePdf() }

    // Keying on pdf.url discards the previous document's renderer and error when another PDF is
    // opened, so old pages never show under a new title.
    var renderer by remember(pdf.url) { mutableStateOf<PdfDokument?>(null) }
    var error by remember(pdf.url) { mutableStateOf<String?>(null) }

    // A URL change cancels this coroutine and starts a new one for the new URL.
    LaunchedEffect(pdf.url) {
        try {
            val cacheRoot = File(vm.plattform.cacheOrdner, "documents")
            val datei = vm.api.downloadToCache(cacheRoot, pdf.url)
            // A document opened after the overlay was closed or switched is closed again at once.
            val dokument = withContext(Dispatchers.IO + NonCancellable) { PdfDokument(datei) }
            if (isActive) renderer = dokument else dokument.close()
        } catch (e: Exception) {
            // A null or blank exception message falls back to the localized text filled with the
            // exception's simple class name, for example "IOException".
            error = e.message?.takeIf { it.isNotBlank() }
                ?: Texte.t(Res.string.pdf_load_failed_reason, e.javaClass.simpleName)
        }
    }
    // Runs when the URL changes or the overlay leaves composition; failures from close are
    // swallowed so disposal always clears the reference.
    DisposableEffect(pdf.url) {
        onDispose { runCatching { renderer?.close() } ; renderer = null }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The close icon calls the same closePdf as the back handler.
            Icon(
                MpdIcons.cross, stringResource(Res.string.common_close),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.15f))
                    .clickable { vm.closePdf() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                tint = Color.White,
            )
            Text(
                pdf.title,
                modifier = Modifier.padding(start = 12.dp),
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The content lambda receives the opened document as r; the error slot receives the
        // message as meldung.
        LoadState(
            error = error,
            data = renderer,
            errorContent = { meldung ->
                Text(meldung, color = Color.White, modifier = Modifier.padding(16.dp))
            },
            loading = {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            },
        ) { r ->
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The raw density factor is passed on to page rendering alongside the pixel sizes.
                val dichte = LocalDensity.current.density
                // Render-Größe der Seiten: verfügbarer Platz abzüglich 16 dp Innenabstand je Seite.
                val padding = 16.dp
                // Constraints are already in pixels, unlike the padding, which must be converted.
                val containerWidthPx = constraints.maxWidth.toFloat()
                val containerHeightPx = constraints.maxHeight.toFloat()
                // For example, 1080 px width at density 2.625 minus 32 dp (84 px) gives 996 px;
                // the floor of 1 keeps the size positive when the container is smaller than the
                // padding.
                val breitePx = (containerWidthPx - with(LocalDensity.current) { (padding * 2).toPx() })
                    .coerceAtLeast(1f)
                val hoehePx = (containerHeightPx - with(LocalDensity.current) { (padding * 2).toPx() })
                    .coerceAtLeast(1f)

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(padding),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each lazy item renders one page by its index, so only visible pages are
                    // composed and rendered.
                    items(r.seiten) { index ->
                        PdfPage(r, index, breitePx, hoehePx, dichte)
                    }
                }
            }
        }
    }
}

/**
 * Bestimmt den Skalier-Faktor, mit dem eine Seite (in PDF-Punkten, 72 pro Zoll) in
 * [fensterBreitePx] x [fensterHoehePx] (Pixel) hinein passt. Wir nehmen das Minimum aus
 * Breiten- und Höhenverhältnis, begrenzt auf die Originalgröße bei der gegebenen Dichte
 * und mindestens 0.05. Bei ungültiger Seitengröße ist der Faktor 1.
 */
fun seitenSkalierung(
    seiteBreite: Int,
    seiteHoehe: Int,
    fensterBreitePx: Float,
    fensterHoehePx: Float,
    dichte: Float,
): Float {
    // Non-positive page sizes return 1 rather than dividing by zero or producing a negative
    // factor.
    if (seiteBreite <= 0 || seiteHoehe <= 0) return 1f
    // Faktor so groß wie möglich, aber nicht mehr als die effektive Pixelgröße der Seite
    // erzwingen (wir wollen nie hochskalieren).
    val original = dichte * 160f / 72f
    // Example: a 595 x 842 page in a 996 x 1800 window gives 1.674 and 2.138, so 1.674 wins over
    // the cap of 5.83; a tiny window still yields at least 0.05.
    return minOf(
        fensterBreitePx / seiteBreite,
        fensterHoehePx / seiteHoehe,
        original,
    ).coerceAtLeast(0.05f)
}

@Composable
private fun PdfPage(
    renderer: PdfDokument,
    index: Int,
    breitePx: Float,
    hoehePx: Float,
    dichte: Float,
) {
    // The producer restarts whenever the document, page index or available size changes, for
    // example after rotation.
    val bitmap by produceState<ImageBitmap?>(null, renderer, index, breitePx, hoehePx) {
        // Rendern läuft im IO-Dispatcher, um die Komposition nicht zu blockieren.
        value = withContext(Dispatchers.IO) { renderer.seite(index, breitePx, hoehePx, dichte) }
    }
    // Copying the delegated state into a local value allows the null check to smart-cast it.
    val bmp = bitmap
    if (bmp == null) {
        // Platzhalter im Seitenverhältnis von A4 (1 : 1,414), solange die Seite noch nicht gerendert ist.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7072136f)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = bmp,
                contentDescription = stringResource(Res.string.pdf_page, index + 1),
                modifier = Modifier.width(with(LocalDensity.current) { bmp.width.toDp() }),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
