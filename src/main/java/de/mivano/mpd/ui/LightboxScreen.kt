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

/**
 * Vollbild-Lightbox über das Album: Swipe-Wischen + vertikales
 * Runterwischen zum Schließen + Adjacent-Preloading. Das Info-Panel
 * erscheint als Bottom-Sheet auf schmalen Fenstern bzw. als rechtes
 * Side-Panel ab 840 dp.
 */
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
    // The body reads the space from the list again instead of using the captured key. An empty
    // photo list loads no favorites.
    LaunchedEffect(space) {
        photos.firstOrNull()?.space?.let { vm.favorites.ensureLoaded(it) }
    }

    /** Fehler der Favoriten als Meldung zeigen und direkt wieder zurücksetzen. */
    val favError = vm.favorites.error
    // This is keyed on the error value. Clearing it to null after showing it means a later
    // identical message changes the key again and is shown again.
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
        // The order matters. The delete dialog closes first, then the editor, then the info panel.
        // Only when none of them is open does Back close the lightbox.
        when {
            deleteAsk != null -> { deleteAsk = null }
            showEditor -> {
                showEditor = false
            }
            showExif -> { showExif = false }
            else -> onClose()
        }
    }

    // The start index is clamped to the valid pages, so startIndex 7 with 5 photos opens page 4.
    // With an empty list, coerceAtLeast(0) keeps the range at 0..0, because coerceIn(0, -1) would
    // throw.
    val pagerState = rememberPagerState(
        initialPage = startIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0)),
    ) { photos.size }
    // getOrNull yields null when there are no pages. The info panel and editor check for this
    // null.
    val currentPhoto = photos.getOrNull(pagerState.currentPage)
    val scope = rememberCoroutineScope()

    /** Versatz für das vertikale Runterwischen zum Schließen. */
    val dismissOffset = remember { Animatable(0f) }

    // Zieh-zu-schließen-Fortschritt: 0 (Foto in Ruhe) bis 1 (ganz
    // weggewischt). Der Hintergrund-Alpha fadet dabei von 1.0 → 0.2.
    val screenHeightPx = LocalWindowInfo.current.containerSize.height.toFloat()
    // For example, a 2000 px window with an offset of 500 gives 0.25. Negative offsets from
    // dragging upward clamp to 0.
    val dismissProgress = (dismissOffset.value / screenHeightPx).coerceIn(0f, 1f)

    /** Fokus für die Tastatursteuerung im Web: ← / → wechseln Foto,
     *  ↑ oder I blenden das Info-Panel ein/aus. */
    val tastenFokus = remember { FocusRequester() }

    // Keyboard handling is attached only in the web idiom. Elsewhere the plain Modifier adds
    // nothing.
    val tastatur = if (LocalSystemDienste.current.webIdiom) {
        Modifier
            .focusRequester(tastenFokus)
            .focusable()
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Handled keys return true so the event is consumed. Any other key returns false
                // and keeps propagating.
                when (ev.key) {
                    // Paging forward stops at the last photo instead of running past the end.
                    Key.DirectionRight -> {
                        scope.launch {
                            pagerState.animateScrollToPage(
                                (pagerState.currentPage + 1).coerceAtMost(photos.size - 1),
                            )
                        }
                        true
                    }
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
        // requestFocus can throw if the requester is not yet attached to a node. The failure is
        // swallowed so the lightbox still opens.
        LaunchedEffect(Unit) {
            runCatching { tastenFokus.requestFocus() }
        }
    }

    // The background alpha goes from 1.0 at rest down to 0.2 at full progress, e.g. 0.8 at
    // progress 0.25.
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
                    // The photo follows the finger vertically. Its own alpha fades from 1.0 to
                    // 0.4, so it stays more visible than the background.
                    translationY = dismissOffset.value
                    alpha = 1f - dismissProgress * 0.6f
                },
            beyondViewportPageCount = 1,
            key = { photos[it].id },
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

        AnimatedVisibility(
            visible = chromeVisible,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            SteuerbarerTopBar(
                title = title,
                onClose = onClose,
                photo = currentPhoto,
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

        // At 840 dp and wider, the panel sits on the right beside the photo. Below that it slides
        // up from the bottom.
        val wide = fensterBreiteDp() >= 840
        if (wide) {
            if (showExif) {
                // Tap auf den Backdrop schließt nur das Panel; horizontales
                // Wischen darauf blättert weiter.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x22000000))
                        .pointerInput(Unit) {
                            // A tap on the dimmed backdrop only hides the panel. It does not
                            // toggle the chrome.
                            detectTapGestures(onTap = { showExif = false })
                        }
                        .pointerInput(pagerState) {
                            // These drag values live in the pointer-input coroutine and are reset
                            // at every drag start. The block restarts if pagerState changes.
                            var startPage = 0
                            var gezogen = 0f
                            detectHorizontalDragGestures(
                                onDragStart = {
                                    startPage = pagerState.currentPage
                                    gezogen = 0f
                                },
                                onDragEnd = {
                                    val schwelle = size.width / 4f
                                    val ziel = when {
                                        // The threshold is a quarter of the backdrop width. On a
                                        // 1200 px wide backdrop, dragging 350 px left goes to the
                                        // next page, and 200 px snaps back. The result is clamped
                                        // to the existing pages.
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
                                // The total is summed per gesture and compared with the threshold
                                // only when the drag ends.
                                gezogen += dx
                                // The pager moves opposite to dx, so a finger moving left (dx < 0)
                                // scrolls toward the next page, like a normal swipe.
                                pagerState.dispatchRawDelta(-dx)
                            }
                        },
                )
            }
            AnimatedVisibility(
                visible = showExif && currentPhoto != null,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally { it },
                exit = slideOutHorizontally { it },
            ) {
                // The exit animation keeps this content composed after visible turns false.
                // currentPhoto may already be null by then, so it is checked again.
                currentPhoto?.let { photo ->
                    DateiInfoSpalte(photo = photo, vm = vm, readOnly = readOnly, onClose = { showExif = false })
                }
            }
        } else {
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

        // Arrows and the page counter appear only on the web with more than one photo. They hide
        // as soon as a dismiss drag moves the photo.
        val webIdiom = LocalSystemDienste.current.webIdiom
        // The filmstrip appears only on wide non-web windows. On the web, arrows and the counter
        // take its place.
        val wideStrip = wide && !webIdiom
        if (webIdiom && photos.size > 1) {
            AnimatedVisibility(
                visible = chromeVisible && dismissProgress == 0f,
                modifier = Modifier.align(Alignment.CenterStart),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                IconButton(onClick = {
                    scope.launch {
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
                // The counter is 1-based, so page index 0 of 5 shows "1 / 5".
                Text("${pagerState.currentPage + 1} / ${photos.size}", color = Color.White)
            }
        }
        if (wideStrip && photos.size > 1) {
            AnimatedVisibility(
                visible = chromeVisible && dismissProgress == 0f,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                LightboxFilmstreifen(vm = vm, photos = photos, pagerState = pagerState, imageLoader = imageLoader)
            }
        }

        // This is drawn after the pager and chrome, so it lies above them in the Box.
        if (showEditor && currentPhoto != null) {
            PhotoEditorOverlay(vm, currentPhoto, imageLoader) { showEditor = false }
        }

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

        deleteAsk?.let { p ->
            val fate = stringResource(
                when {
                    // A local photo always gets the local text, whatever the space setting.
                    p.isLocal -> Res.string.lb_fate_local
                    // This must come before the general recycle case. Deleting from an album with
                    // a recycle bin gets its own hint.
                    vm.recycleBySpace[p.space] == true && fromAlbum -> Res.string.delete_hint_recycle
                    vm.recycleBySpace[p.space] == true -> Res.string.lb_fate_recycle
                    // A space with no entry in the map is neither true nor false, so it falls
                    // through to the default text.
                    vm.recycleBySpace[p.space] == false -> Res.string.lb_fate_norecycle
                    else -> Res.string.lb_fate_default
                },
            )
            // Confirming clears the dialog state, starts the delete and closes the whole lightbox
            // instead of moving to a neighbouring photo.
            AlertDialog(
                onDismissRequest = { deleteAsk = null },
                confirmButton = {
                    TextButton(onClick = {
                        deleteAsk = null
                        vm.loeschen(p, fromAlbum)
                        onClose()
                    }) {
                        Text(stringResource(Res.string.loeschen))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { deleteAsk = null }) {
                        Text(stringResource(Res.string.abbrechen))
                    }
                },
                title = { Text(p.name) },
                text = { Text(fate) },
            )
        }
    }
}
