/*
 * Shows a full-screen, swipeable lightbox over a list of photos and keeps the parent told which
 * photo is current. A pager state is the single source of the current page. An effect copies each
 * page change into a local index, reports it through onIndexChanged and clears zoom. The current
 * photo also drives a remembered bundle of actions and a stack of fading overlays drawn in a Box,
 * where later children sit above earlier ones. Each page image is a shared element keyed by photo
 * id, so it can animate its bounds in and out with the enclosing visibility transition.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import kotlinx.coroutines.launch

@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalMaterial3Api::class,
    ExperimentalFoundationApi::class, ExperimentalMaterial3ExpressiveApi::class
)
/**
 * Needs an AnimatedVisibilityScope receiver because every page image passes this scope to
 * sharedElement as the scope that drives its bounds animation.
 */
@Composable
fun AnimatedVisibilityScope.LightboxScreen(
    vm: AppViewModel,
    photos: List<Photo>,
    initialIndex: Int,
    imageLoader: ImageLoader,
    onIndexChanged: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Reads the view model's state as Compose state, so a change in settings such as readOnly
    // recomposes the screen and rebuilds the actions.
    val appState by vm.state.collectAsState()
    // Holds the last page already reported to the caller; keyed on initialIndex, so a new
    // initialIndex from the caller resets it.
    var index by remember(initialIndex) { mutableIntStateOf(initialIndex) }
    // Clamps the start page into range: with 5 photos an initialIndex of 9 becomes 4, and with an
    // empty list the bound coerceAtLeast(0) gives the range 0..0, so the pager starts at 0 with no
    // pages.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0)),
        pageCount = { photos.size },
    )
    // Scope for launching the suspending scroll calls from click and gesture callbacks; it is
    // cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()

    var showExif by remember { mutableStateOf(false) }
    var showFilmstrip by remember { mutableStateOf(true) }
    var showOverflow by remember { mutableStateOf(false) }
    var showMetadataDialog by remember { mutableStateOf(false) }

    var isZoomed by remember { mutableStateOf(false) }
    // Runs again on every page change; the comparison skips reporting when the page already equals
    // index, as on first show with an in-range initialIndex, while an out-of-range 9 clamped to
    // page 4 is reported at once as 4.
    LaunchedEffect(pagerState.currentPage) {
        if (pagerState.currentPage != index) {
            index = pagerState.currentPage
            onIndexChanged(pagerState.currentPage)
            // Moving to another photo leaves any zoom with the previous one.
            isZoomed = false
        }
    }

    // getOrNull gives null for an empty list, which makes currentUrl null, hides the pager and
    // turns the per-photo actions into null.
    val currentPhoto = photos.getOrNull(pagerState.currentPage)
    val currentUrl = currentPhoto?.let { vm.thumbUrl(it, Screen.Detail) }
    val readOnly = appState.settings.readOnly

    // Rebuilt whenever the photo, its URL or readOnly changes, so each lambda closes over the
    // photo now on screen; the per-photo callbacks are null when there is no photo.
    val actions = remember(vm, currentUrl, currentPhoto, readOnly) {
        LightboxActions(
            onShare = { currentUrl?.let { ImageShare.shareUrl(vm.app, it) } },
            onSendWeClaim = currentPhoto?.let { p -> { vm.sendToWeClaim(p, Screen.Detail) } },
            onSaveLocal = currentPhoto?.let { p -> { vm.saveLocal(p, Screen.Detail) } },
            onToggleFavorite = currentPhoto?.let { p -> { vm.toggleFavorite(p) } },
            onToggleRecycle = currentPhoto?.let { p -> { vm.toggleRecycle(p) } },
            onRating = currentPhoto?.let { p -> { value -> vm.rate(p, value) } },
            onOpenMetadataDialog = { showMetadataDialog = true },
            onClose = onClose,
        )
    }

    // Full-screen black lightbox.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The pager is composed only while a current photo exists, so with no photos only the
        // black background and the overlays remain.
        if (currentUrl != null) {
            HorizontalPager(state = pagerState) { page ->
                val photo = photos[page]
                // Each page builds its own URL instead of reusing currentUrl, so neighbouring
                // pages load their own images while a swipe is in progress.
                val pageUrl = vm.thumbUrl(photo, Screen.Detail)
                // The shared-element key "thumb_" plus the photo id pairs this image with the
                // element that uses the same key on the other side of the transition; its bounds
                // move on a spring with damping 0.85 and stiffness 380.
                AsyncImage(
                    model = ImageRequest.Builder(vm.app).data(pageUrl).crossfade(true).build(),
                    imageLoader = imageLoader,
                    contentDescription = pageUrl,
                    modifier = Modifier
                        .sharedElement(
                            sharedContentState = rememberSharedContentState("thumb_${photo.id}"),
                            animatedVisibilityScope = this@LightboxScreen,
                            boundsTransform = { _, _ -> spring(dampingRatio = 0.85f, stiffness = 380f) },
                        ),
                    contentScale = ContentScale.Fit,
                    onLoading = { _ -> },
                    onSuccess = { _ -> },
                    onError = { _ -> },
                )
            }
        }

        // Custom gesture layer: double-tap, tap (chrome), vertical drag (dismiss).
        LightboxPagerGestures(
            photos = photos,
            index = index.coerceAtLeast(0),
            onClose = onClose,
            onIndexChange = { newIndex -> scope.launch { pagerState.scrollToPage(newIndex) } },
            onToggleOverlays = { overlay.toggle() },
            onToggleZoom = { isZoomed = !isZoomed },
            enabled = !isEditing,
        )

        // EXIF side panel
        AnimatedVisibility(
            visible = overlayVisible,
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) {
            currentPhoto?.let {
                ExifPanel(
                    vm,
                    it,
                    readOnly,
                    { showExif = false },
                    Modifier.width(420.dp).fillMaxHeight(),
                    true,
                )
            }
        }

        // Keep the EXIF panel available regardless of overlay state.
        AnimatedVisibility(
            visible = showExif && currentPhoto != null,
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
            modifier = Modifier.align(Alignment.CenterEnd),
        ) {
            currentPhoto?.let {
                ExifPanel(
                    vm,
                    it,
                    readOnly,
                    { showExif = false },
                    Modifier.fillMaxSize().displayCutoutPadding().padding(top = 6.dp),
                )
            }
        }

        // Previous page (left edge)
        AnimatedVisibility(
            visible = overlay.visible && photos.size > 1,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.CenterStart),
        ) {
            // Shown with the overlays and only when there is more than one photo.
            LightboxRoundButton(
                iconVector = MpdIcons.arrowBack,
                description = "\u2039",
                modifier = Modifier.padding(start = 14.dp),
                onClick = {
                    scope.launch {
                        // Clamped at the first page, so pressing it on page 0 animates to page 0
                        // and nothing moves.
                        pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                    }
                },
            )
        }

        // Next page (right edge): the back arrow turned around
        AnimatedVisibility(
            visible = overlay.visible && photos.size > 1,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.CenterEnd),
        ) {
            LightboxRoundButton(
                iconVector = MpdIcons.arrowBack,
                description = "\u203a",
                modifier = Modifier
                    .padding(end = 14.dp)
                    .graphicsLayer { rotationZ = 180f },
                onClick = {
                    scope.launch {
                        // Clamped at the last page: with 5 photos on page 4, min(5, 4) keeps the
                        // pager on page 4.
                        pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(photos.lastIndex))
                    }
                },
            )
        }

        // Page indicator bottom center
        AnimatedVisibility(
            visible = overlay.visible && photos.size > 1,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // Converts the zero-based page to a one-based position, so page 2 of 5 photos reads "3
            // / 5".
            Text(
                text = "${pagerState.currentPage + 1} / ${photos.size}",
                modifier = Modifier
                    .padding(bottom = 14.dp)
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
        }

        // Bottom filmstrip with gradient fade
        AnimatedVisibility(
            visible = overlay.visible && overlay.showFilmstrip && photos.size > 1,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // The filmstrip receives the same pager state, so its selection and the main pager
            // read and move one shared current page.
            Filmstrip(vm, photos, pagerState, imageLoader)
        }

        // No alignment is given, so the top bar sits at the Box's top start; its z-index drops to
        // 0 when the EXIF panel is shown and is 1 otherwise.
        AnimatedVisibility(
            visible = overlay.visible,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .zIndex(if (overlay.showExif) 0f else 1f)
                .animateEnterExit(enter = fadeIn(), exit = fadeOut()),
        ) {
            // The bar gets the zero-based page and the total; onToggleOverflow stores whatever
            // open or closed value the bar passes.
            LightboxTopBar(
                photo = currentPhoto,
                currentIndex = pagerState.currentPage,
                total = photos.size,
                showOverflow = showOverflow,
                onBack = onClose,
                onToggleOverflow = { showOverflow = it },
            )
        }

        // Bottom action bar
        AnimatedVisibility(
            visible = overlay.visible,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // The bar gets the remembered actions bundle, so its share, rating and other buttons
            // act on the photo that is current when the bundle was last rebuilt.
            BottomActionBar(
                vm = vm,
                isFavorite = isFavorite,
                isRecycled = isRecycled,
                rating = rating,
                readOnly = readOnly,
                showExif = overlay.showExif,
                showFilmstrip = overlay.showFilmstrip,
                feedback = overlay.feedback,
                onToggleExif = { overlay.toggleExif() },
                onToggleFilmstrip = { overlay.showFilmstrip = !overlay.showFilmstrip },
                actions = actions,
                feedbackActions = feedbackActions,
            )
        }

        // Metadata editor dialog
        if (showMetadataDialog && currentPhoto != null) {
            // Composed only while the flag is set and a photo exists; since currentPhoto is read
            // again on every recomposition, a page change while the dialog is open hands it the
            // new photo, and dismissing clears the flag.
            MetadataEditorDialog(
                vm = vm,
                photo = currentPhoto,
                readOnly = readOnly,
                onDismiss = { showMetadataDialog = false },
            )
        }
    }
}
