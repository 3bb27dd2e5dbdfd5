/*
 * Draws one square grid tile for a candidate album cover, loading the image through the supplied
 * Coil ImageLoader and labelling the tile when it is already the album's thumbnail. A tap passes
 * the entry, the album and the given saving flag to SaveTileCoverAction, and the tile stays
 * unclickable while that flag is true.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import de.mivano.mpd.api.AlbumFileEntry
import de.mivano.mpd.api.AlbumSummary

// One cover tile in the cover selection grid; tapping it selects this file as the album thumbnail.
@Composable
private fun LazyGridItemScope.TileCoverItemContent(
    items: List<AlbumFileEntry>,
    index: Int,
    album: AlbumSummary,
    savingState: MutableState<Boolean>,
    vm: AppViewModel,
    imageLoader: ImageLoader
) {
    // The index must lie within items, or List.get throws IndexOutOfBoundsException.
    val f = items[index]
    // Matches the entry's filename, not its thumbnail path, against the album's stored thumbnail,
    // and needs an exact string match.
    val isCurrent = f.filename == album.thumbnail
    // Padding comes before aspectRatio and clip, so the rounded square sits inside a 3dp margin.
    Box(
        modifier = Modifier
            .padding(3.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x22000000))
            .clickable(
                enabled = !savingState.value,
                onClick  = remember(savingState, vm, album, f) {
                    {
                        // The remember keys mean the click lambda is rebuilt only when the flag,
                        // view model, album or entry changes. Each tap creates and invokes a new
                        // action.
                        SaveTileCoverAction(vm, album, f, savingState)()
                    }
                }
            )
    ) {
        // Bild
        AsyncImage(
            model            = vm.baseUrl + f.thumbnail,
            contentDescription = f.filename,
            imageLoader      = imageLoader,
            contentScale     = ContentScale.Crop,
            modifier         = Modifier.fillMaxSize()
        )
        // "aktuell"-Label am unteren Rand
        if (isCurrent) {
            // This box is declared after AsyncImage, so it draws over the bottom edge of the
            // image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Color(0xAA2E75B6)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text     = "aktuell",
                    color = Color.White,
                    fontSize = 11.sp
                )
            }
        }
    }
}
