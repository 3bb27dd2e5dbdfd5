/*
 * Implements drag-to-reorder for album tiles in Compose, with all drag state shared through one
 * AlbumDragState. Each DragTileBox writes its window-space bounds into the shared tiles map as it
 * is laid out. Its gesture handlers then drive that state: start on the first drag event, update
 * the finger and target on each move, and reset on end or cancel. DragOverlay only reads the
 * state, drawing an insertion bar and a ghost that follows the finger after converting window
 * coordinates into its own space. A tile must have been positioned before its drag can start,
 * because start needs the tile's recorded bounds.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.api.PdxElement
import kotlin.math.roundToInt

/**
 * Wraps one album tile: registers its window bounds in [AlbumDragState.tiles]
 * for the drop-target lookup and, when `enabled`, installs the drag gestures.
 * `onDrop` receives (dragged id, target id, before).
 */
@Composable
fun DragTileBox(
    drag: AlbumDragState,
    elem: PdxElement,
    enabled: Boolean,
    horizontal: Boolean,
    onDrop: (String, String, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current.density
    val haptics = LocalHapticFeedback.current
    // Chooses the gesture detector below: on the web idiom a drag begins with the first movement,
    // otherwise only after a long press.
    val isWeb = LocalSystemDienste.current.webIdiom
    // Drop this tile's registration when it leaves the composition.
    DisposableEffect(elem.id) {
        onDispose { drag.tiles.remove(elem.id) }
    }
    // Read during composition, so the tile fades to 0.35 alpha while it is the element being
    // dragged.
    val beingDragged = drag.draggedElem?.id == elem.id
    Box(
        modifier
            .onGloballyPositioned { coords ->
                // Only draggable tiles are registered.
                if (enabled) {
                    drag.tiles[elem.id] = DragTile(coords.boundsInWindow(), horizontal)
                }
            }
            .graphicsLayer { alpha = if (beingDragged) 0.35f else 1f }
            .then(
                if (enabled) {
                    // Keying on elem.id and isWeb restarts the gesture handling when either
                    // changes, so the detector always matches the current idiom.
                    Modifier.pointerInput(elem.id, isWeb) {
                        val onStart: (Offset) -> Unit = { off ->
                            val tile = drag.tiles[elem.id]
                            if (tile != null) {
                                // The gesture reports the start offset relative to this tile.
                                // Adding the recorded window top-left turns it into a window
                                // position: top-left (200, 300) plus touch (40, 60) gives a finger
                                // at (240, 360). A tile with no recorded bounds starts no drag.
                                val r = tile.rect
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                drag.start(elem, r.topLeft + off)
                            }
                        }
                        val onDrag: (PointerInputChange, Offset) -> Unit = { change, delta ->
                            if (drag.draggedElem != null) {
                                // Moves are consumed only while a drag is active, so enclosing
                                // scroll containers don't also react to them.
                                change.consume()
                                // The finger position is accumulated from deltas, staying in the
                                // window space fixed at start.
                                drag.fingerPos = drag.fingerPos + delta
                                // The target is recomputed on every move, with the screen density
                                // passed along to the lookup.
                                drag.target = drag.computeTarget(density)
                            }
                        }
                        val onEnd: () -> Unit = {
                            val t = drag.target
                            val d = drag.draggedElem
                            if (t != null && d != null && t.id != d.id) {
                                // A drop is reported only when a target exists and differs from
                                // the dragged element, so dropping a tile onto itself does
                                // nothing. The state is reset in every case.
                                onDrop(d.id, t.id, t.before)
                            }
                            drag.reset()
                        }
                        // A cancelled gesture clears the state without calling onDrop.
                        val onCancel: () -> Unit = { drag.reset() }
                        if (isWeb) {
                            detectDragGestures(onDragStart = onStart, onDragEnd = onEnd, onDragCancel = onCancel, onDrag = onDrag)
                        } else {
                            detectDragGesturesAfterLongPress(onDragStart = onStart, onDragEnd = onEnd, onDragCancel = onCancel, onDrag = onDrag)
                        }
                    }
                } else {
                    Modifier
                }
            )
    ) {
        content()
    }
}

/**
 * Drag feedback overlay: a ghost mini-tile following the finger plus an
 * indicator bar at the edge of the target tile where the element will land.
 */
@Composable
fun DragOverlay(
    drag: AlbumDragState,
    baseUrl: String,
    imageLoader: ImageLoader,
) {
    // Nothing is drawn unless a drag is active.
    val elem = drag.draggedElem ?: return
    val density = LocalDensity.current
    // The overlay's own window position. Subtracting it maps the window-space tile bounds and
    // finger position into this Box's coordinates.
    var winOrigin by remember { mutableStateOf(Offset.Zero) }

    // ── Insertion marker: blue bar at the target tile's landing edge ───
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { winOrigin = it.positionInWindow() }
    ) {
        drag.target?.let { t ->
            val tr = t.rect.translate(-winOrigin)
            with(density) {
                // Horizontal tiles get a vertical 3dp bar at their left or right edge, other tiles
                // a horizontal bar at the top or bottom. Subtracting 1.5dp centres the bar on that
                // edge.
                if (t.horizontal) {
                    Box(
                        Modifier
                            .offset {
                                IntOffset(
                                    ((if (t.before) tr.left else tr.right) - 1.5f.dp.toPx()).roundToInt(),
                                    tr.top.roundToInt(),
                                )
                            }
                            .size(3.dp, (tr.bottom - tr.top).toDp())
                            .background(PinBlue, RoundedCornerShape(1.5.dp))
                    )
                } else {
                    Box(
                        Modifier
                            .offset {
                                IntOffset(
                                    tr.left.roundToInt(),
                                    ((if (t.before) tr.top else tr.bottom) - 1.5f.dp.toPx()).roundToInt(),
                                )
                            }
                            .size((tr.right - tr.left).toDp(), 3.dp)
                            .background(PinBlue, RoundedCornerShape(1.5.dp))
                    )
                }
            }
        }

        // ── Drag ghost: small tile following the finger ───────────────
        val ghostPos = drag.fingerPos - winOrigin
        // The ghost is a 96dp square, centred horizontally on the finger, with its bottom 24dp
        // above it. At density 2 with the finger at (500, 800), the offset is x = 500 − 96 = 404
        // and y = 800 − 192 − 48 = 560.
        val ghostW = with(density) { 96.dp.toPx() }
        Box(
            Modifier
                .offset {
                    IntOffset(
                        (ghostPos.x - ghostW / 2f).roundToInt(),
                        (ghostPos.y - ghostW - with(density) { 24.dp.toPx() }).roundToInt(),
                    )
                }
                .graphicsLayer { alpha = 0.9f }
        ) {
            val ghostThumb = elem.thumbnails?.sm
            // Only photos and videos that have a small thumbnail get an image ghost, loaded from
            // baseUrl followed by the thumbnail path.
            if ((elem.type == "photo" || elem.type == "video") && ghostThumb != null) {
                AsyncImage(
                    model = baseUrl + ghostThumb,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Elements without a thumbnail: a small label chip with the type icon.
                val (gGlyph, gTitle) = when (elem.type) {
                    "document" -> MpdIcons.document to "Dokument"
                    "map" -> MpdIcons.map to "Karte"
                    "text" -> MpdIcons.textT to "Text"
                    "tour" -> MpdIcons.tour to "Tour"
                    "link" -> MpdIcons.link to "Link"
                    "audio" -> MpdIcons.audio to "Audio"
                    "separator" -> MpdIcons.separatorLine to "Trenner"
                    else -> null to elem.type
                }
                // The same translucent dark chip styling is shared by the icon and plain-text
                // variants.
                val chipMod = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC1A1A1A))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                // Types not listed above have no icon and show their raw type string as plain
                // text.
                if (gGlyph != null) {
                    IconLabel(
                        gGlyph, gTitle, Color.White, 14.sp,
                        iconSize = 16.dp, modifier = chipMod,
                    )
                } else {
                    Text(gTitle, color = Color.White, fontSize = 14.sp, modifier = chipMod)
                }
            }
        }
    }
}
