package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.lb_trash_title
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun lightboxTrashText(photo: Photo) {
  Text(stringResource(Res.string.lb_trash_title, photo.file))
}

@Composable
private fun lightboxFateText(fate: String) {
  Text(fate)
}

/** Filmstrip row content: one thumbnail per photo, keyed by its original URL. */
private fun LazyListScope.filmstripRow(
  photos: List<Photo>,
  pagerState: PagerState,
  scope: CoroutineScope,
  imageLoader: ImageLoader,
) {
  // Keys must be unique within a lazy list, so two photos sharing an originalUrl would throw. The
  // tap scrolls the pager by position index, so this list must match the pager's page order.
  itemsIndexed(photos, key = { _, p -> p.originalUrl }) { index, photo ->
    AsyncImage(
      model = photo.originalUrl,
      contentDescription = null,
      imageLoader = imageLoader,
      modifier = Modifier.clickable { scope.launch { pagerState.animateScrollToPage(index) } },
    )
  }
}

// Click handling without a ripple indication.
private fun Modifier.androidClickableNoRipple(onClick: () -> Unit): Modifier = composed {
  // Remembered inside composed, so each use site keeps one interaction source across
  // recompositions.
  val interaction = remember { MutableInteractionSource() }
  // A null indication drops the ripple while clicks still fire.
  clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
