/*
 * Shows a dialog where the user drags a square crop over an album's cover thumbnail and then saves
 * it or clears it through the view model. All state is remembered per album name. A launched
 * effect loads the "xl" thumbnail into a bitmap. Each rectangle reported by CropEditor is squared
 * in image pixels once the bitmap exists. Apply sends the normalized crop, Reset sends null, and
 * both hold the saving flag until the callback closes the dialog or reports the error; closing
 * means setting vm.tileCropAlbum to null.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.ThumbCrop
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.common_saving_spaced
import de.mivano.mpd.shared.res.crop_apply
import de.mivano.mpd.shared.res.crop_hint
import de.mivano.mpd.shared.res.crop_reset
import de.mivano.mpd.shared.res.crop_title
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

/**
 * Desktop-Zuschnitt fürs Album-Cover: das Server-Thumbnail wird samt gespeichertem
 * Ausschnitt angezeigt, ein Quadrat lässt sich ziehen; Übernehmen speichert den Ausschnitt.
 * „Zurücksetzen“ entfernt den gespeicherten Zuschnitt.
 */
@Composable
fun TileCropDialog(vm: AppViewModel, album: AlbumSummary, imageLoader: ImageLoader) {
    val context = LocalPlatformContext.current

    // Keyed on album.name, so opening the dialog for another album starts again with no bitmap,
    // that album's crop and no save in progress.
    var bitmap by remember(album.name) { mutableStateOf<ImageBitmap?>(null) }
    // A stored crop is kept as x, y, w, h and turned into edges here; for example x=0.1, y=0.2,
    // w=0.5, h=0.5 gives Rect(0.1, 0.2, 0.6, 0.7), and without a stored crop the whole image 0..1
    // is selected.
    var zuschnitt by remember(album.name) {
        mutableStateOf(
            album.thumbnailCrop?.let { Rect(it.x, it.y, it.x + it.w, it.y + it.h) }
                ?: Rect(0f, 0f, 1f, 1f)
        )
    }
    var speichernd by remember(album.name) { mutableStateOf(false) }

    // Server-Thumbnail holen, um das Quadrat darauf zu ziehen.
    LaunchedEffect(album.space, album.name, album.thumbnail) {
        val url = vm.baseUrl + MpdApi.thumbnailPath(album.space, album.name, album.thumbnail, "xl")
        // The image is requested as a software bitmap before zuImageBitmap converts it for the
        // editor.
        val anfrage = ImageRequest.Builder(context).data(url).softwareBitmap().build()
        // If the request yields no image, bitmap stays null, so Apply stays disabled and the
        // editor's rectangles are not squared.
        bitmap = imageLoader.execute(anfrage).image?.zuImageBitmap()
    }

    AlertDialog(
        onDismissRequest = { vm.tileCropAlbum = null },
        title = {
            Text(stringResource(Res.string.crop_title, album.title.ifBlank { album.name }))
        },
        text = {
            Column {
                Text(stringResource(Res.string.crop_hint), color = Mpd.colors.muted, fontSize = 12.sp)
                Box(Modifier.fillMaxWidth().height(320.dp).padding(top = 10.dp)) {
                    CropEditor(
                        bitmap,
                        zuschnitt,
                        { r ->
                            val bmp = bitmap
                            // Squaring needs the bitmap's pixel size, so before the thumbnail
                            // arrives the rectangle is taken as reported.
                            zuschnitt = if (bmp != null) r.quadriert(bmp) else r
                        },
                        Modifier.fillMaxSize(),
                    )
                }
                if (speichernd) {
                    Spacer(Modifier.height(8.dp))
                    LoadingRow(stringResource(Res.string.common_saving_spaced))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = bitmap != null && !speichernd,
                onClick = {
                    speichernd = true
                    vm.setCoverCrop(
                        album,
                        ThumbCrop(zuschnitt.left, zuschnitt.top, zuschnitt.width, zuschnitt.height)
                    ) { fehler ->
                        speichernd = false
                        // The flag is cleared first so the buttons work again; on success the
                        // dialog closes, on failure it stays open and the error goes to meldung.
                        if (fehler == null) vm.tileCropAlbum = null else vm.meldung(fehler)
                    }
                },
            ) { Text(stringResource(Res.string.crop_apply)) }
        },
        dismissButton = {
            Row {
                // Reset is offered only when a crop is already stored, and it saves a null crop.
                if (album.thumbnailCrop != null) {
                    TextButton(
                        enabled = !speichernd,
                        onClick = {
                            speichernd = true
                            vm.setCoverCrop(album, null) { fehler ->
                                speichernd = false
                                if (fehler == null) vm.tileCropAlbum = null else vm.meldung(fehler)
                            }
                        },
                    ) { Text(stringResource(Res.string.crop_reset)) }
                }
                // Cancel is never disabled, so it can close the dialog while a save is still
                // running.
                TextButton(onClick = { vm.tileCropAlbum = null }) {
                    Text(stringResource(Res.string.common_cancel))
                }
            }
        },
    )
}

/** Zieht einen Viewport (normalisiert) auf ein Quadrat in Bildpixeln; hält ihn im Bild. */
private fun Rect.quadriert(bmp: ImageBitmap): Rect {
    // The side is the shorter edge in pixels, turned back into a fraction of each dimension; for a
    // 400×200 bitmap and the full rect 0..1, pxBreite is 400 and pxHöhe is 200, so seite is 200, w
    // is 0.5 and h is 1.
    val pxBreite = (right - left) * bmp.width
    val pxHöhe = (bottom - top) * bmp.height
    val seite = minOf(pxBreite, pxHöhe)
    val w = (seite / bmp.width).coerceIn(0.05f, 1f)
    val h = (seite / bmp.height).coerceIn(0.05f, 1f)
    // Clamping the origin keeps the square inside the image by moving it, not shrinking it; with
    // left 0.8 and w 0.5, l becomes 0.5.
    val l = left.coerceIn(0f, 1f - w)
    val t = top.coerceIn(0f, 1f - h)
    return Rect(l, t, l + w, t + h)
}
