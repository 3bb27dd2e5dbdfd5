/*
 * Draws one filmstrip thumbnail for a list index, loading the photo through the given ImageLoader,
 * outlining it when its index is the pager's current page, and animating the pager to it on tap.
 * The instance keeps the list, pager state and scope, so invoke only needs the lazy item scope and
 * the index.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.api.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thumbnail of one photo in the filmstrip; the current page gets a border and
 * tapping a thumbnail scrolls the pager to that photo.
 */
internal class FilmstripItemContent(
    private val items: List<Photo>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so the lazy list's item count must equal
        // items.size.
        val photo = items[index]
        // Reading currentPage here recomposes the thumbnail when the page changes, which moves the
        // border.
        val isCurrent = index == pagerState.currentPage
        // Keying on scope, pagerState and index reuses one click lambda across recompositions
        // until one of them changes. The scroll is launched in scope because animateScrollToPage
        // suspends.
        val onClick: () -> Unit = remember(scope, pagerState, index) {
            { scope.launch { pagerState.animateScrollToPage(index) } }
        }
        AsyncImage(
            model = photo.mUrl,
            contentDescription = null,
            imageLoader = imageLoader,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(6.dp))
                .then(
                    if (isCurrent) Modifier.border(2.dp, MpdGoldLt, RoundedCornerShape(6.dp))
                    else Modifier
                )
                .androidClickableNoRipple(onClick),
        )
    }
}
