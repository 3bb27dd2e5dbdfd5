/*
 * Renders one memories carousel entry: a 96 dp wide clickable column with the first photo of a
 * MemoryYear as a square, cropped thumbnail and a years-ago caption under it. The instance is
 * called once per lazy list index, reads its entry from the shared items list and loads the image
 * through the supplied Coil loader.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import de.mivano.mpd.api.MemoryYear
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.timeline_years_ago
import org.jetbrains.compose.resources.pluralStringResource

class MemoriesCarouselItemContent(
    private val items: List<Any>,
    private val vm: AppViewModel,
    private val imageLoader: ImageLoader,
    private val headerColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at index must be a MemoryYear; any other type in items throws
        // ClassCastException here.
        val my = items[index] as MemoryYear
        // first() throws on an empty photo list, so each MemoryYear shown needs at least one
        // photo.
        val first = my.photos.first()
        // Keyed on vm, the same handler object is kept across recompositions and rebuilt only when
        // the view model changes.
        val onClick = remember(vm) { MemoriesCarouselTryOpen(vm) }
        Column(
            modifier = Modifier
                .width(96.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The image URL is baseUrl and thumbnailUrl joined as plain strings, with no separator
            // added.
            AsyncImage(
                model = vm.baseUrl + first.thumbnailUrl,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            // yearsAgo both picks the plural form and fills the number, so in English 1 gives the
            // singular text and 3 the plural text with 3.
            Text(
                pluralStringResource(Res.plurals.timeline_years_ago, my.yearsAgo, my.yearsAgo),
                color = headerColor,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}
