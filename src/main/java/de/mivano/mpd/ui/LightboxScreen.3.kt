package de.mivano.mpd.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.GraphicsLayerScope
import coil3.ImageLoader
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handling without the ripple indication.
private fun Modifier.androidClickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // The interaction source is remembered inside composed so each use keeps one instance across
    // recompositions.
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
    )
}

private fun getShowExif(showExifDelegate: MutableState<Boolean>): Boolean {
    return showExifDelegate.value
}

private fun setShowExif(showExifDelegate: MutableState<Boolean>, value: Boolean) {
    showExifDelegate.value = value
}

private fun getShowEditor(showEditorDelegate: MutableState<Boolean>): Boolean {
    return showEditorDelegate.value
}

private fun setShowEditor(showEditorDelegate: MutableState<Boolean>, value: Boolean) {
    showEditorDelegate.value = value
}

private fun getChromeVisible(chromeVisibleDelegate: MutableState<Boolean>): Boolean {
    return chromeVisibleDelegate.value
}

private fun setChromeVisible(chromeVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    chromeVisibleDelegate.value = value
}

private fun getDeleteAsk(deleteAskDelegate: MutableState<Photo?>): Photo? {
    return deleteAskDelegate.value
}

private fun setDeleteAsk(deleteAskDelegate: MutableState<Photo?>, photo: Photo?) {
    deleteAskDelegate.value = photo
}

private fun getShareMenuFor(shareMenuForDelegate: MutableState<Photo?>): Photo? {
    return shareMenuForDelegate.value
}

private fun setShareMenuFor(shareMenuForDelegate: MutableState<Photo?>, photo: Photo?) {
    shareMenuForDelegate.value = photo
}

// Back closes the innermost open layer first: delete dialog, editor, EXIF panel, then the lightbox.
private fun handleBackPress(
    onClose: () -> Unit,
    deleteAskDelegate: MutableState<Photo?>,
    showEditorDelegate: MutableState<Boolean>,
    showExifDelegate: MutableState<Boolean>
) {
    if (getDeleteAsk(deleteAskDelegate) != null) {
        setDeleteAsk(deleteAskDelegate, null)
    } else if (getShowEditor(showEditorDelegate)) {
        setShowEditor(showEditorDelegate, false)
    } else if (getShowExif(showExifDelegate)) {
        setShowExif(showExifDelegate, false)
    } else {
        onClose()
    }
}

// Moves the page with the dismiss drag and shrinks it slightly as the drag progresses.
private fun graphicsLayerDismiss(
    dismissOffset: Animatable<Float, AnimationVector1D>,
    dismissProgress: Float,
    graphicsLayer: GraphicsLayerScope
) {
    graphicsLayer.translationY = dismissOffset.value
    // Shrinks linearly with progress: 0.5 gives 0.91 and 1 gives 0.82.
    val s = 1f - (dismissProgress * 0.18f)
    graphicsLayer.scaleX = s
    graphicsLayer.scaleY = s
}

private fun photoOriginalUrl(photos: List<Photo>, index: Int): Any = photos[index].originalUrl

private fun dismissDragFrame(
    scope: kotlinx.coroutines.CoroutineScope,
    dismissOffset: Animatable<Float, AnimationVector1D>,
    dy: Float
) {
    scope.launch {
        // Each drag frame adds its delta to the current offset and jumps there without animating,
        // so the page follows the finger; a new snap also stops any spring-back still running.
        dismissOffset.snapTo(dismissOffset.value + dy)
    }
}

// Closes when dragged far enough or flung fast enough, otherwise springs back.
private fun dismissEndFrame(
    screenHeightPx: Float,
    onClose: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    dismissOffset: Animatable<Float, AnimationVector1D>,
    total: Float,
    velocity: Float
) {
    // Only downward movement can close: total must exceed 20% of the screen height (a 2000 px
    // screen needs more than 400 px) or velocity must exceed 2200, and both are signed, so an
    // upward drag or fling never closes.
    val shouldClose = total > screenHeightPx * 0.20f || velocity > 2200f
    if (shouldClose) {
        onClose()
    } else {
        scope.launch {
            // Returns the page to its resting offset of zero; the scale follows, since it is
            // driven by the dismiss progress.
            dismissOffset.animateTo(0f)
        }
    }
}

@Composable
private fun PagerScope.LightboxPage(
    vm: AppViewModel,
    photos: List<Photo>,
    imageLoader: ImageLoader,
    pagerState: PagerState,
    scope: kotlinx.coroutines.CoroutineScope,
    dismissOffset: Animatable<Float, AnimationVector1D>,
    screenHeightPx: Float,
    onClose: () -> Unit,
    showExifDelegate: MutableState<Boolean>,
    chromeVisibleDelegate: MutableState<Boolean>,
    page: Int,
) {
    val model = vm
    PhotoPage(
        photo = photos[page],
        imageLoader = imageLoader,
        pagerState = pagerState,
        onShowExif = { setShowExif(showExifDelegate, true) },
        onToggleChrome = { setChromeVisible(chromeVisibleDelegate, !getChromeVisible(chromeVisibleDelegate)) },
        onDismissDrag = { dy -> dismissDragFrame(scope, dismissOffset, dy) },
        onDismissEnd = { total, velocity -> dismissEndFrame(screenHeightPx, onClose, scope, dismissOffset, total, velocity) },
        vm = model,
    )
}

private fun selectSharePhoto(photo: Photo, shareMenuForDelegate: MutableState<Photo?>) {
    setShareMenuFor(shareMenuForDelegate, photo)
}
