/*
 * Draws one cell of a lazy cover-picker grid as a cropped square thumbnail of a PdxElement. The
 * thumbnail loads through the given ImageLoader, and the cell gets a labelled overlay when the
 * element's file is the open album's thumbnail. A tap runs a remembered CoverPickerSetCoverAction
 * built from vm, the element and onDismiss. The scope parameter is not read.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.OpenAlbum
import de.mivano.mpd.api.PdxElement

class CoverPickerItem(
    private val items: List<Any?>,
    private val album: OpenAlbum,
    private val vm: AppViewModel,
    private val onDismiss: () -> Unit,
    private val imageLoader: ImageLoader,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each entry of items must be a PdxElement, or this cast throws.
        val p = items[index] as PdxElement
        // This check marks the image currently used as the album's thumbnail.
        val isCurrent = p.file == album.summary.thumbnail
        // Keyed on vm, p and onDismiss, so the same action instance survives recomposition until
        // one of them changes.
        val onClick = remember(vm, p, onDismiss) {
            CoverPickerSetCoverAction(vm, p, onDismiss)
        }
        Box(
            Modifier
                .padding(3.dp)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // The small thumbnail path is appended directly to baseUrl, and thumbnails must be
            // non-null here.
            AsyncImage(
                model = vm.baseUrl + p.thumbnails!!.sm,
                contentDescription = p.file,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A translucent tint over the image, drawn after it, flags the current cover.
            if (isCurrent) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x552E75B6)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("aktuell", color = Color.White, fontSize = 11.sp)
                }
            }
        }
    }
}
