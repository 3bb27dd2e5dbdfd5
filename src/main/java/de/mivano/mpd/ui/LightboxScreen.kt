/*
 * Shows a full-screen photo viewer over an album, with one HorizontalPager page per photo on a
 * black backdrop. Overlay state (info panel, editor, delete dialog, share menu, chrome visibility)
 * lives in remembered state in LightboxScreen, and a back press clears the topmost layer first.
 * Each page reports vertical drags through dismissDragFrame and dismissEndFrame into one shared
 * Animatable. Its offset becomes dismissProgress, which fades the backdrop and pager and hides the
 * navigation controls. Window width (840 dp) chooses a side panel or a bottom sheet for the info
 * view, and the web idiom adds keyboard focus, arrow buttons and a page counter instead of the
 * filmstrip.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import coil3.ImageLoader
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.*
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.lb_back_to
import de.mivano.mpd.shared.res.lb_edit
import de.mivano.mpd.shared.res.lb_fav_add
import de.mivano.mpd.shared.res.lb_fav_remove
import de.mivano.mpd.shared.res.lb_share
import de.mivano.mpd.shared.res.lb_trash
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhotoFilter
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import de.mivano.mpd.shared.res.cancel
import de.mivano.mpd.shared.res.delete_foto
import de.mivano.mpd.shared.res.lb_share_link_hint
import de.mivano.mpd.shared.res.lb_share_send_hint
import de.mivano.mpd.shared.res.share_foto
import de.mivano.mpd.shared.res.share_to
import androidx.compose.foundation.lazy.LazyListScope
import de.mivano.mpd.shared.res.lb_trash_title

/**
 * Vollbild-Lightbox über das Album: Swipe-Wischen + vertikales
 * Runterwischen zum Schließen + Adjacent-Preloading. Das Info-Panel
 * erscheint als Bottom-Sheet auf schmalen Fenstern bzw. als rechtes
 * Side-Panel ab 840 dp.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LightboxScreen(
    vm: AppViewModel,
    title: String,
    photos: List<Photo>,
    readOnly: Boolean,
    imageLoader: ImageLoader,
    startIndex: Int = 0,
    onClose: () -> Unit,
    /** true wenn die LightBox aus einem Album geöffnet wurde. */
    fromAlbum: Boolean = false,
) {
    /** Steuert, ob das Info-Panel eingeblendet ist. */
    var showExif by remember { mutableStateOf(false) }
    /** Der Editor wird als eigenes Overlay auf oberster Ebene der LightBox gerendert. */
    var showEditor by remember { mutableStateOf(false) }

    /** Sichtbarkeit des Chromes (Top-Bar, Pfeile, Seitenanzeige, Filmstreifen). */
    var chromeVisible by remember { mutableStateOf(true) }

    /** Systemleisten ausblenden: die LightBox ist echtes Vollbild. */
    SystemleistenAusblenden()

    /** LightBox lädt bei Bedarf die Favoriten-Liste des Spaces nach. */
    val space = photos.firstOrNull()?.space
    // Keyed on the first photo's space, so it runs again only when that space changes. With an
    // empty list the key is null and the let body is skipped, so nothing is loaded.
    LaunchedEffect(space) {
        photos.firstOrNull()?.space?.let { vm.favorites.ensureLoaded(it) }
    }

    /** Fehler der Favoriten als Meldung zeigen und direkt wieder zurücksetzen. */
    val favError = vm.favorites.error
    // Keyed on the error value, so each new non-null error is shown once. Setting it back to null
    // restarts the effect, but the elvis return then ends it without a second message.
    LaunchedEffect(favError) {
        val msg = vm.favorites.error ?: return@LaunchedEffect
        vm.meldung(msg)
        vm.favorites.error = null
    }

    /** Wenn non-null: Lösch-Bestätigungs-Dialog für dieses Foto. */
    var deleteAsk by remember { mutableStateOf<Photo?>(null) }

    /** Das Foto, für das das Teilen-Menü gerade offen ist. */
    var shareMenuFor by remember { mutableStateOf<Photo?>(null) }

    /** Zurück schließt zuerst offene Overlays, sonst die LightBox. */
    BackHandler {
        // Checks go from the topmost layer down: the delete dialog, then the editor, then the info
        // panel. Only when none of them is open does back close the lightbox itself.
        when {
            deleteAsk != null -> { deleteAsk = null }
            showEditor -> {
                showEditor = false
            }
            showExif -> { showExif = false }
            else -> onClose()
        }
    }

    // The start index is clamped into the valid page range. For example, startIndex 7 with 5
    // photos opens page 4. With an empty list the upper bound is lifted to 0, so coerceIn gets the
    // range 0..0 instead of an invalid one. The page count lambda reads photos.size each time it
    // is called.
    val pagerState = rememberPagerState(
        initialPage = startIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0)),
    ) { photos.size }
    // getOrNull instead of indexing, because the pager can report page 0 while the list is empty.
    // A null currentPhoto then hides every photo-dependent button, panel and the editor.
    val currentPhoto = photos.getOrNull(pagerState.currentPage)
    val scope = rememberCoroutineScope()

    /** Versatz für das vertikale Runterwischen zum Schließen. */
    val dismissOffset = remember { Animatable(0f) }

    // Zieh-zu-schließen-Fortschritt: 0 (Foto in Ruhe) bis 1 (ganz
    // weggewischt). Der Hintergrund-Alpha fadet dabei von 1.0 → 0.2.
    val screenHeightPx = LocalWindowInfo.current.containerSize.height.toFloat()
    // Offset divided by window height, clamped to 0..1. For example, 500 px of drag in a 2000 px
    // window gives 0.25, so the backdrop alpha is 1 − 0.25·0.8 = 0.8. Upward (negative) offsets
    // clamp to 0, which leaves the backdrop fully opaque.
    val dismissProgress = (dismissOffset.value / screenHeightPx).coerceIn(0f, 1f)

    /** Fokus für die Tastatursteuerung im Web: ← / → wechseln Foto,
     *  ↑ oder I blenden das Info-Panel ein/aus. */
    val tastenFokus = remember { FocusRequester() }

    // The key handling is only built for the web idiom. Elsewhere it is a plain Modifier, so the
    // root box never becomes focusable and arrow keys are not intercepted.
    val tastatur = if (LocalSystemDienste.current.webIdiom) {
        Modifier
            .focusRequester(tastenFokus)
            .focusable()
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown events get here, so one press acts once. Handled keys return true
                // to consume the event, and every other key returns false so it can propagate.
                when (ev.key) {
                    // Next page, capped at the last index. On page 4 of 5 the target stays 4 and
                    // the animation simply settles in place.
                    Key.DirectionRight -> {
                        scope.launch {
                            pagerState.animateScrollToPage(
                                (pagerState.currentPage + 1).coerceAtMost(photos.size - 1),
                            )
                        }
                        true
                    }
                    // Previous page, floored at 0, so pressing left on the first photo does
                    // nothing visible.
                    Key.DirectionLeft -> {
                        scope.launch {
                            pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                        }
                        true
                    }
                    Key.DirectionUp, Key.I -> {
                        showExif = !showExif
                        true
                    }
                    else -> false
                }
            }
    } else Modifier

    // Im Web bekommt die LightBox beim Öffnen den Fokus, damit die
    // Pfeiltasten sofort greifen.
    if (LocalSystemDienste.current.webIdiom) {
        // Unit key, so focus is requested once when this enters composition. runCatching discards
        // any exception requestFocus throws, for example if the requester is not yet attached to a
        // focusable node.
        LaunchedEffect(Unit) {
            runCatching { tastenFokus.requestFocus() }
        }
    }

    // Children of this Box are drawn in declaration order. The pager sits at the bottom, then the
    // chrome and panels, and the editor and dialogs last, so later ones cover earlier ones. The
    // keyboard modifier sits on this root box, so the focused root receives the arrow keys.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 1f - dismissProgress * 0.8f))
            .then(tastatur),
        contentAlignment = Alignment.TopStart,
    ) {
        // Der Pager folgt beim Runterwischen dem Versatz; die
        // Nachbarseiten werden außerhalb des Viewports mitkomponiert.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The pager moves down with the shared dismiss offset and fades to 0.4 alpha
                    // at full progress, on top of the backdrop fade. Pages are keyed by
                    // originalUrl, so those URLs must be distinct across photos.
                    // beyondViewportPageCount 1 composes one neighbour on each side, so adjacent
                    // photos start loading before they are swiped in.
                    translationY = dismissOffset.value
                    alpha = 1f - dismissProgress * 0.6f
                },
            beyondViewportPageCount = 1,
            key = { photos[it].originalUrl },
        ) { page ->
            LightboxPageCell(
                vm = vm,
                photo = photos[page],
                imageLoader = imageLoader,
                pagerState = pagerState,
                scope = scope,
                dismissOffset = dismissOffset,
                screenHeightPx = screenHeightPx,
                onClose = onClose,
                onTap = { chromeVisible = !chromeVisible },
                onInfo = { showExif = true },
            )
        }

        // Top bar fades with chromeVisible, which a single tap on a page toggles through the onTap
        // callback passed to LightboxPageCell.
        AnimatedVisibility(
            visible = chromeVisible,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // onEdit clears showExif before showEditor is set, so the info panel and the editor
            // are never shown together. onShare and onDelete store the photo they were called
            // with, which opens the matching dialog further down.
            SteuerbarerTopBar(
                title = title,
                onClose = onClose,
                currentPhoto = currentPhoto,
                readOnly = readOnly,
                vm = vm,
                fromAlbum = fromAlbum,
                onInfo = { showExif = !showExif },
                onShare = { shareMenuFor = it },
                onEdit = {
                    showExif = false
                    showEditor = true
                },
                onDelete = { deleteAsk = it },
            )
        }

        // Same 840 dp breakpoint that DateiInfoSpalte checks itself, so the panel's placement here
        // and its size there agree.
        val wide = fensterBreiteDp() >= 840
        if (wide) {
            // This backdrop is composed after the pager but before the panel. It therefore takes
            // pointer input that would otherwise reach the pager, while the panel above it still
            // receives its own touches.
            if (showExif) {
                // Tap auf den Backdrop schließt nur das Panel; horizontales
                // Wischen darauf blättert weiter.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x22000000))
                        .pointerInput(Unit) {
                            // A tap anywhere outside the panel closes only the panel. Page and
                            // chrome state stay as they are.
                            detectTapGestures(onTap = { showExif = false })
                        }
                        .pointerInput(pagerState) {
                            // These locals are created once per pointerInput key (pagerState) and
                            // reused across gestures. onDragStart resets them for each new drag.
                            var startPage = 0
                            var gezogen = 0f
                            // The pager is driven by hand: each drag delta scrolls it immediately
                            // through dispatchRawDelta, and on release it animates to a whole
                            // page. onDragCancel animates back to whatever page is current at that
                            // moment.
                            detectHorizontalDragGestures(
                                onDragStart = {
                                    startPage = pagerState.currentPage
                                    gezogen = 0f
                                },
                                onDragEnd = {
                                    val schwelle = size.width / 4f
                                    val ziel = when {
                                        // The threshold is a quarter of the backdrop width. For a
                                        // 1200 px wide window that is 300 px: a drag of −350 goes
                                        // to the next page, +100 returns to the start page. The
                                        // result is clamped to the pager's valid range.
                                        gezogen < -schwelle -> startPage + 1
                                        gezogen > schwelle -> startPage - 1
                                        else -> startPage
                                    }.coerceIn(0, (pagerState.pageCount - 1).coerceAtLeast(0))
                                    scope.launch { pagerState.animateScrollToPage(ziel) }
                                },
                                onDragCancel = {
                                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage) }
                                },
                            ) { change, dx ->
                                change.consume()
                                // The event is consumed and the sign of dx is flipped. Dragging
                                // left (negative dx) then scrolls forward, just as a finger swipe
                                // on the pager would.
                                gezogen += dx
                                pagerState.dispatchRawDelta(-dx)
                            }
                        },
                )
            }
            // Side panel anchored right. slideInHorizontally { it } starts it one full panel width
            // off-screen to the right.
            AnimatedVisibility(
                visible = showExif && currentPhoto != null,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally { it },
                exit = slideOutHorizontally { it },
            ) {
                // The content only composes for a non-null photo. onClose from the panel clears
                // showExif like the backdrop tap does.
                currentPhoto?.let { photo ->
                    DateiInfoSpalte(photo = photo, vm = vm, readOnly = readOnly, onClose = { showExif = false })
                }
            }
        } else {
            // Narrow layout: the same panel as a bottom sheet that slides up from its own height.
            AnimatedVisibility(
                visible = showExif && currentPhoto != null,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                currentPhoto?.let { photo ->
                    DateiInfoSpalte(photo = photo, vm = vm, readOnly = readOnly, onClose = { showExif = false })
                }
            }
        }

        // The two flags never hold together: web gets arrows and a counter, and only wide non-web
        // windows get the filmstrip.
        val webIdiom = LocalSystemDienste.current.webIdiom
        val wideStrip = wide && !webIdiom
        // With one photo there is nowhere to page, so arrows and counter are left out entirely.
        if (webIdiom && photos.size > 1) {
            // Shown only while the chrome is visible and no dismiss drag is in progress. Any
            // non-zero dismissProgress hides them.
            AnimatedVisibility(
                visible = chromeVisible && dismissProgress == 0f,
                modifier = Modifier.align(Alignment.CenterStart),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                IconButton(onClick = {
                    scope.launch {
                        // Clamped at 0, so the left arrow on the first photo does nothing.
                        pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                    }
                }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = Color.White)
                }
            }
            AnimatedVisibility(
                visible = chromeVisible && dismissProgress == 0f,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                IconButton(onClick = {
                    scope.launch {
                        // Clamped at the last index, so the right arrow on the final photo stays
                        // put.
                        pagerState.animateScrollToPage(
                            (pagerState.currentPage + 1).coerceAtMost(photos.size - 1),
                        )
                    }
                }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
                }
            }
            AnimatedVisibility(
                visible = chromeVisible && dismissProgress == 0f,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // One-based display: page index 0 of 5 photos reads "1 / 5".
                Text("${pagerState.currentPage + 1} / ${photos.size}", color = Color.White)
            }
        }
        // Filmstrip appears only for wide non-web windows with more than one photo. It fades away
        // together with the chrome.
        if (wideStrip && photos.size > 1) {
            AnimatedVisibility(
                visible = chromeVisible && dismissProgress == 0f,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Filmstrip(vm = vm, photos = photos, pagerState = pagerState, imageLoader = imageLoader)
            }
        }

        // Composed after the chrome, so the editor covers the whole lightbox. Its close callback
        // and the back handler both clear showEditor.
        if (showEditor && currentPhoto != null) {
            PhotoEditorOverlay(vm, currentPhoto, imageLoader) { showEditor = false }
        }

        // While shareMenuFor is set, a dialog offers TeilenOptionen for that photo. Its only
        // button cancels, and each option calls onDone, which clears shareMenuFor before the
        // action runs.
        shareMenuFor?.let { p ->
            val dienste = LocalSystemDienste.current
            AlertDialog(
                onDismissRequest = { shareMenuFor = null },
                confirmButton = {
                    TextButton(onClick = { shareMenuFor = null }) {
                        Text(stringResource(Res.string.abbrechen))
                    }
                },
                title = { Text(stringResource(Res.string.teilen)) },
                text = { TeilenOptionen(dienste, vm, p, onDone = { shareMenuFor = null }) },
            )
        }

        // Teilen per Link (vm.photoShare aus den Teilen-Optionen): der Freigabe-Dialog für das Foto.
        vm.photoShare?.let { (space, album, file) ->
            ShareDialog(vm, space, album, file, file) { vm.photoShare = null }
        }

        // The explanation text is chosen in order. Local photos always get their own text. A
        // missing entry in recycleBySpace yields null, so a space whose recycle status is not yet
        // known falls through to the default text. Within a recycle-enabled space, opening from an
        // album picks a different hint than opening elsewhere.
        deleteAsk?.let { p ->
            val fate = stringResource(
                when {
                    p.isLocal -> Res.string.lb_fate_local
                    vm.recycleBySpace[p.space] == true && fromAlbum -> Res.string.delete_hint_recycle
                    vm.recycleBySpace[p.space] == true -> Res.string.lb_fate_recycle
                    vm.recycleBySpace[p.space] == false -> Res.string.lb_fate_norecycle
                    else -> Res.string.lb_fate_default
                },
            )
            // Confirm first clears deleteAsk so the dialog closes, then passes onClose to
            // vm.deleteSinglePhoto as its callback.
            AlertDialog(
                onDismissRequest = { deleteAsk = null },
                confirmButton = {
                    TextButton(onClick = {
                        deleteAsk = null
                        vm.deleteSinglePhoto(p, fromAlbum) { onClose() }
                    }) {
                        Text(stringResource(Res.string.loeschen))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { deleteAsk = null }) {
                        Text(stringResource(Res.string.abbrechen))
                    }
                },
                title = { lightboxTrashText(p) },
                text = { lightboxFateText(fate) },
            )
        }
    }
}

/** Das Info-Panel: ab 840 dp eine rechte Spalte neben dem Foto, schmaler ein Bottom-Sheet. */
@Composable
private fun DateiInfoSpalte(photo: Photo, vm: AppViewModel, readOnly: Boolean, onClose: () -> Unit) {
    // Side layout is 420 dp wide at full height. Otherwise the panel is full width and 60 % of the
    // height. The trailing flag tells ExifPanel which of the two layouts it is in.
    val seitlich = fensterBreiteDp() >= 840
    ExifPanel(vm, photo, readOnly, onClose,
        if (seitlich) Modifier.width(420.dp).fillMaxHeight() else Modifier.fillMaxWidth().fillMaxHeight(0.6f), seitlich)
}

// ── Film-Leiste (Filmstrip) ───────────────────────────────────────────────────

@Composable
private fun Filmstrip(vm: AppViewModel, photos: List<Photo>, pagerState: PagerState, imageLoader: ImageLoader) {
    // The strip has its own list state and coroutine scope, separate from the pager's scope in
    // LightboxScreen.
    val stripState = rememberLazyListState()
    val scope      = rememberCoroutineScope()

    // Scrollt Leiste synchron zum Pager
    LaunchedEffect(pagerState.currentPage) {
        // Runs again on every page change, cancelling a still-running scroll. The −300 px offset
        // leaves room before the selected thumbnail, so it sits inward from the left edge rather
        // than flush against it.
        stripState.animateScrollToItem(pagerState.currentPage.coerceAtLeast(0), -300)
    }

    // navigationBarsPadding keeps the thumbnails above the system navigation area. The 0.55 black
    // fill lies behind them.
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
        // Each item compares its index with pagerState.currentPage, so every page change
        // recomposes the selection highlight.
        itemsIndexed(photos) { index, photo ->
            val selected   = pagerState.currentPage == index
            val scaleSpec  = androidx.compose.animation.core.tween<Float>(100)
            // Selected thumbnail grows to 1.25× over 100 ms, and any other thumbnail eases back to
            // 1×.
            val thumbScale by animateFloatAsState(
                targetValue   = if (selected) 1.25f else 1f,
                animationSpec = scaleSpec,
                label         = "filmstrip_$index"
            )
            // The scale is applied in the graphics layer, so the 60 dp layout size stays fixed and
            // neighbours do not shift. The enlarged thumbnail draws over the 4 dp gaps instead.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .graphicsLayer { scaleX = thumbScale; scaleY = thumbScale }
                    .clickable {
                        // Jumps without animation, and only when the tapped thumbnail is not
                        // already the current page.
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
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.DarkGray)
                        .then(
                            if (selected) Modifier.border(2.dp, Color.White, RoundedCornerShape(5.dp))
                            else          Modifier.border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(5.dp))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Thumbnails load photo.mUrl, with crossfade off and low filter quality for
                    // the small size.
                    AsyncImage(
                        model              = ImageRequest.Builder(LocalPlatformContext.current)
                            .data(photo.mUrl)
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
    // A 42 dp translucent black circle holding a 21 dp icon. Clicks go through the ripple-free
    // modifier below.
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

// Click handling without the ripple indication.
internal fun Modifier.androidClickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // composed lets remember run per call site, so each button keeps its own interaction source.
    // indication = null draws no press effect.
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
    )
}

/**
 * These getter and setter pairs read and write the value of a MutableState directly. A read during
 * composition subscribes the caller to later changes.
 */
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

/**
 * deleteAsk holds the photo awaiting delete confirmation; null means no dialog.
 */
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
    // Same order as LightboxScreen's BackHandler: delete dialog, then editor, then info panel, and
    // only then onClose.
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
    // Besides moving with the drag, the layer shrinks. At progress 0.5 the scale is 1 − 0.5·0.18 =
    // 0.91, and at full progress 0.82.
    graphicsLayer.translationY = dismissOffset.value
    val s = 1f - (dismissProgress * 0.18f)
    graphicsLayer.scaleX = s
    graphicsLayer.scaleY = s
}

/**
 * Returns the photo's originalUrl for the given index, the same value used as the pager key. An
 * index outside the list throws.
 */
private fun photoOriginalUrl(photos: List<Photo>, index: Int): Any = photos[index].originalUrl

private fun dismissDragFrame(
    scope: CoroutineScope,
    dismissOffset: Animatable<Float, AnimationVector1D>,
    dy: Float
) {
    // Each drag delta starts a coroutine that snaps the offset to its current value plus dy.
    // Because snapTo stops any running animation, a new drag interrupts a spring-back in progress.
    scope.launch {
        dismissOffset.snapTo(dismissOffset.value + dy)
    }
}

// Closes when dragged far enough or flung fast enough, otherwise springs back.
private fun dismissEndFrame(
    screenHeightPx: Float,
    onClose: () -> Unit,
    scope: CoroutineScope,
    dismissOffset: Animatable<Float, AnimationVector1D>,
    total: Float,
    velocity: Float
) {
    // Distance threshold is 20 % of the window height: in a 2000 px window, a drag past 400 px
    // closes. So does a velocity above 2200 regardless of distance. On close the offset is left
    // where it is, and otherwise it animates back to 0 with the default spec.
    val shouldClose = total > screenHeightPx * 0.20f || velocity > 2200f
    if (shouldClose) {
        onClose()
    } else {
        scope.launch {
            dismissOffset.animateTo(0f)
        }
    }
}

@Composable
private fun PagerScope.LightboxPageCell(
    vm: AppViewModel,
    photo: Photo,
    imageLoader: ImageLoader,
    pagerState: PagerState,
    scope: CoroutineScope,
    dismissOffset: Animatable<Float, AnimationVector1D>,
    screenHeightPx: Float,
    onClose: () -> Unit,
    onTap: () -> Unit,
    onInfo: () -> Unit,
) {
    // Wires one page to the shared state: swipe up opens the info panel, tap toggles the chrome,
    // and the vertical drag feeds the dismiss helpers above with this lightbox's scope, offset and
    // window height.
    PhotoPage(
        photo = photo,
        imageLoader = imageLoader,
        pagerState = pagerState,
        onSwipeUp = onInfo,
        onTap = onTap,
        onDismissDrag = { dy -> dismissDragFrame(scope, dismissOffset, dy) },
        onDismissDragEnd = { total, velocity -> dismissEndFrame(screenHeightPx, onClose, scope, dismissOffset, total, velocity) },
        vm = vm,
    )
}

private fun selectSharePhoto(photo: Photo, shareMenuForDelegate: MutableState<Photo?>) {
    setShareMenuFor(shareMenuForDelegate, photo)
}

// The top bar row of the lightbox, with its navigation, info, favourite, share, edit and delete buttons.
@Composable
private fun AnimatedVisibilityScope.SteuerbarerTopBar(
    title: String,
    onClose: () -> Unit,
    currentPhoto: Photo?,
    readOnly: Boolean,
    vm: AppViewModel,
    fromAlbum: Boolean,
    onInfo: () -> Unit,
    onShare: (Photo) -> Unit,
    onEdit: () -> Unit,
    onDelete: (Photo) -> Unit,
) {
    // statusBarsPadding keeps the buttons below the system status area. The weighted Spacer pushes
    // every button after the back button to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accessibility label includes the lightbox title through a formatted string resource.
        LightboxRoundButton(MpdIcons.arrowBack, stringResource(Res.string.lb_back_to, title), onClick = onClose)
        Spacer(Modifier.weight(1f))
        val web = LocalSystemDienste.current.webIdiom
        // The info button is added only in the web idiom. Elsewhere the info panel opens by
        // swiping up on a page.
        if (web) {
            LightboxRoundButton(
                MpdIcons.info, "EXIF",
                onClick = onInfo,
            )
            Spacer(Modifier.width(10.dp))
        }
        // Null for local photos, so favouriting is offered only for server photos. The same value
        // is reused in the editable check below.
        val serverPhoto = currentPhoto?.takeIf { !it.isLocal }
        serverPhoto?.let { p ->
            val fav = vm.favorites.isFavorite(p)
            // The star is tinted with the theme gold when the photo is a favourite, and its label
            // switches between add and remove. The remembered click lambda stays the same until vm
            // or p changes.
            LightboxRoundButton(
                MpdIcons.star,
                stringResource(if (fav) Res.string.lb_fav_remove else Res.string.lb_fav_add),
                tint = if (fav) MpdGoldLt else Color.White,
                onClick = remember(vm, p) { { vm.favorites.toggle(p) } },
            )
        }
        // Sharing is offered for any current photo, local or remote. Which options appear is
        // decided later in TeilenOptionen.
        if (currentPhoto != null) {
            Spacer(Modifier.width(10.dp))
            LightboxRoundButton(
                MpdIcons.link,
                stringResource(Res.string.lb_share),
                onClick = remember(currentPhoto) { { onShare(currentPhoto) } },
            )
        }
        // Local photos can always be edited. Server photos need curate rights in their space and
        // an editable format, and without a current photo the result is false.
        val editable = currentPhoto?.let {
            // Lokale Medien immer; Servermedien nur mit Kuratierrecht und bearbeitbarem Format.
            it.isLocal || (serverPhoto != null && vm.canCurate(it.space) && it.editableFormat)
        } ?: false
        if (!readOnly && editable) {
            Spacer(Modifier.width(10.dp))
            LightboxRoundButton(MpdIcons.pencil, stringResource(Res.string.lb_edit),
                onClick = onEdit)
        }
        if (!readOnly) {
            // Shown only when vm.isDeletable allows it. A local photo is deleted at once, with no
            // confirmation. A server photo first asks for its space's recycle status and then
            // opens the confirm dialog through onDelete.
            currentPhoto?.takeIf { vm.isDeletable(it, fromAlbum) }?.let { p ->
                Spacer(Modifier.width(10.dp))
                LightboxRoundButton(MpdIcons.trash, stringResource(Res.string.lb_trash),
                    onClick = remember(p, vm, fromAlbum, onClose) {
                        {
                            if (p.isLocal) vm.deleteSinglePhoto(p, fromAlbum) { onClose() }
                            else {
                                // The recycle status is requested before the dialog opens. The
                                // dialog text in LightboxScreen reads recycleBySpace and shows the
                                // default wording until that status is present.
                                vm.loadRecycleStatusForSpaces(setOf(p.space))
                                onDelete(p)
                            }
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun LBTabZeile(tab: Int, onTab: (Int) -> Unit) {
    // A row of equal-width tabs. Tab i is active when tab == i, so an index outside 0..1
    // highlights neither tab.
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Two fixed tabs with literal labels; their order sets the indices passed to onTab.
        val tabs = listOf(Icons.Filled.Info to "Daten", Icons.Filled.PhotoFilter to "Bearbeiten")
        tabs.forEachIndexed { i, (icon, label) ->
            val aktiv = tab == i
            // The active tab uses the theme blue for both border and content, and inactive tabs
            // the muted colour.
            val farbe = if (aktiv) MpdBlue else MpdMuted
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .border(0.5.dp, farbe, RoundedCornerShape(16.dp))
                    .clickable { onTab(i) }
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(icon, null, tint = farbe, modifier = Modifier.size(17.dp))
                Text(label, color = farbe, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun ShareMenuCancelButton(shareMenuFor: MutableState<Photo?>) {
    // Clears the share target, which closes any dialog composed from it.
    TextButton(onClick = { setShareMenuFor(shareMenuFor, null) }) { Text(stringResource(Res.string.cancel)) }
}

@Composable
private fun DeleteConfirmButton(
    vm: AppViewModel,
    photo: Photo,
    fromAlbum: Boolean,
    onClose: () -> Unit,
    deleteAsk: MutableState<Photo?>
) {
    // Closes the confirmation first, then deletes, with onClose as the callback passed to
    // vm.deleteSinglePhoto.
    TextButton(
        onClick = {
            setDeleteAsk(deleteAsk, null)
            vm.deleteSinglePhoto(photo, fromAlbum) { onClose() }
        }
    ) { Text(stringResource(Res.string.delete_foto)) }
}

@Composable
private fun TeilenOptionen(
    teilen: SystemDienste,
    vm: AppViewModel,
    it: Photo,
    onDone: () -> Unit,
) {
    // Both options call onDone before acting, so the menu closes before the send sheet or the link
    // dialog appears.
    Column {
        // Sends the photo itself through the platform's sharing service.
        TextButton(onClick = { onDone(); teilen.teileFoto(vm, it) }) {
            Icon(Icons.Filled.Share, null, tint = MpdBlue, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text(stringResource(Res.string.share_foto), color = MpdText)
        }
        Text(stringResource(Res.string.lb_share_send_hint), color = MpdMuted, fontSize = 12.sp,
            modifier = Modifier.padding(start = 12.dp, bottom = 10.dp))
        // Link sharing only for remote photos in spaces that allow it
        if (!it.isLocal && vm.canShare(it.space)) {
            // Stores space, album and file in vm.photoShare. LightboxScreen watches that value and
            // opens ShareDialog while it is non-null.
            TextButton(onClick = {
                onDone(); vm.photoShare = Triple(it.space, it.album, it.file)
            }) {
                Icon(Icons.Filled.People, null, tint = MpdBlue, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text(stringResource(Res.string.share_to), color = MpdText)
            }
            Text(stringResource(Res.string.lb_share_link_hint), color = MpdMuted, fontSize = 12.sp,
                modifier = Modifier.padding(start = 12.dp))
        }
    }
}

@Composable
private fun DeleteCancelButton(deleteAsk: MutableState<Photo?>) {
    // Clears the pending delete photo, which dismisses the confirmation without deleting.
    TextButton(onClick = { setDeleteAsk(deleteAsk, null) }) { Text(stringResource(Res.string.cancel)) }
}

@Composable
private fun lightboxTrashText(photo: Photo) {
  // Title text that inserts the photo's file name into a formatted string resource.
  Text(stringResource(Res.string.lb_trash_title, photo.file))
}

@Composable
private fun lightboxFateText(fate: String) {
  // Shows the delete explanation already resolved by LightboxScreen.
  Text(fate)
}

/** Filmstrip row content: one thumbnail per photo, keyed by its original URL. */
private fun LazyListScope.filmstripRow(
  photos: List<Photo>,
  pagerState: PagerState,
  scope: CoroutineScope,
  imageLoader: ImageLoader,
) {
  // Items are keyed by originalUrl, so these values must be unique. Unlike Filmstrip, a tap here
  // animates the pager to the tapped page, and the full original URL is loaded as the thumbnail.
  itemsIndexed(photos, key = { _, p -> p.originalUrl }) { index, photo ->
    AsyncImage(
      model = photo.originalUrl,
      contentDescription = null,
      imageLoader = imageLoader,
      modifier = Modifier.clickable { scope.launch { pagerState.animateScrollToPage(index) } },
    )
  }
}
