package de.mivano.mpd.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import kotlinx.coroutines.launch

// ── Film-Leiste (Filmstrip) ───────────────────────────────────────────────────

@Composable
private fun Filmstrip(vm: AppViewModel, photos: List<Photo>, pagerState: PagerState, imageLoader: ImageLoader) {
    val stripState = rememberLazyListState()
    val scope      = rememberCoroutineScope()

    // Scrollt Leiste synchron zum Pager
    LaunchedEffect(pagerState.currentPage) {
        // Keyed on the page, so each page change restarts the scroll and cancels any scroll still
        // running. The -300 px offset stops the selected thumbnail short of the left edge, leaving
        // earlier thumbnails visible. The coerceAtLeast(0) keeps the index from going negative.
        stripState.animateScrollToItem(pagerState.currentPage.coerceAtLeast(0), -300)
    }

    // The background comes before both paddings, so the dark backdrop also fills the strip's
    // vertical padding and the navigation-bar inset.
    LazyRow(
        modifier            = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(vertical = 8.dp)
            .navigationBarsPadding(),
        state               = stripState,
        contentPadding      = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        itemsIndexed(photos) { index, photo ->
            val selected   = pagerState.currentPage == index
            val scaleSpec  = androidx.compose.animation.core.tween<Float>(100)
            // graphicsLayer scaling leaves layout untouched, so neighbours never shift. At 1.25 a
            // 60 dp thumb draws 75 dp wide, 7.5 dp past each side, which is more than the 4 dp
            // spacing, so it can draw over its neighbours.
            val thumbScale by animateFloatAsState(
                targetValue   = if (selected) 1.25f else 1f,
                animationSpec = scaleSpec,
                label         = "filmstrip_$index"
            )
            // Padding sits before the child, so a selected thumb's inner box is 58 dp and the 0.4
            // white fill shows as a 1 dp rim.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .graphicsLayer { scaleX = thumbScale; scaleY = thumbScale }
                    .clickable {
                        // clickable takes a plain lambda and scrollToPage suspends, so the call
                        // runs in the remembered scope. Tapping the current page does nothing.
                        scope.launch {
                            if (pagerState.currentPage != index)
                                pagerState.scrollToPage(index)
                        }
                    }
                    .then(
                        if (selected) Modifier.padding(1.dp).background(
                            Color.White.copy(alpha = 0.4f),
                            RoundedCornerShape(7.dp)
                        )
                        else Modifier
                    )
            ) {
                // clip comes before background, so the grey fill and the image both get the 5 dp
                // corners that the border traces.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(5.dp))
                        .background(Color.DarkGray)
                        .then(
                            if (selected) Modifier.border(2.dp, Color.White, androidx.compose.foundation.shape.RoundedCornerShape(5.dp))
                            else          Modifier.border(1.dp, Color.White.copy(alpha = 0.25f), androidx.compose.foundation.shape.RoundedCornerShape(5.dp))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // crossfade is off, so thumbnails appear at once while the strip scrolls.
                    AsyncImage(
                        model              = ImageRequest.Builder(LocalPlatformContext.current)
                            .data(photo)
                            .crossfade(false).build(),
                        imageLoader        = imageLoader,
                        contentDescription = null,
                        contentScale       = ContentScale.Crop,
                        modifier           = Modifier.fillMaxSize(),
                        filterQuality      = FilterQuality.Low  // Miniaturbild reicht
                    )
                }
            }
        }
    }
}

// ── Hilfs-Composable: Rundbutton ──────────────────────────────────────────────

@Composable
private fun LightboxRoundButton(
    iconVector:      ImageVector,
    description:     String,
    tint:            Color    = Color.White,
    modifier:        Modifier = Modifier,
    onClick:         () -> Unit
) {
    Box(
        modifier = modifier
            .size(42.dp)
            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
            .androidClickableNoRipple(onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            iconVector,
            contentDescription = description,
            tint               = tint,
            modifier           = Modifier.size(21.dp)
        )
    }
}
