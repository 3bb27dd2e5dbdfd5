/*
 * Draws a fast-scroll strip over the right edge of a lazy grid and turns vertical drags on it into
 * list indices passed to onJump. A drag sets scrubbing and scrubFrac from the gesture callbacks,
 * and the drawing code reads that same state to place the handle, the label bubble and the year
 * markers. Between drags, the handle follows the grid's first visible item instead. The overlay
 * fades in only while a drag or a grid scroll is in progress, but the touch strip stays active
 * even when the overlay is hidden.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Der Scrubber rechts: Marker/Handle folgen der aktuellen Scroll-Position. */
@Composable
fun Scrubber(gridState: LazyGridState, labels: List<String>,
             markColor: Color, minItems: Int = 40, onJump: (Int) -> Unit) {
    val total = labels.size
    // Short lists get no scrubber at all. With the default of 40, the divisor total - 1 used below
    // is at least 39.
    if (total < minItems) return
    var scrubbing by remember { mutableStateOf(false) }
    var scrubFrac by remember { mutableFloatStateOf(0f) }
    val haptics = LocalHapticFeedback.current
    // Haptik nur beim Wechsel auf ein neues Label, nicht bei jeder Pixel-Bewegung.
    var lastHapticLabel by remember { mutableStateOf("") }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val heightPx = with(density) { maxHeight.toPx() }
        val handleH = if (scrubbing) 56.dp else 46.dp
        val handleHPx = with(density) { handleH.toPx() }
        // The handle's top can only travel this far, so its bottom edge stays inside the box. The
        // floor of 1 keeps positions from collapsing when the box is shorter than the handle.
        // Example: 800px high, 46dp at density 2 is 92px, giving a track of 708px.
        val track = (heightPx - handleHPx).coerceAtLeast(1f)
        // Keyed on total so the fraction divides by the current size. It is recomputed only when
        // firstVisibleItemIndex changes. Example: first visible index 50 of 101 items gives 0.5.
        val followFrac by remember(total) {
            derivedStateOf {
                (gridState.firstVisibleItemIndex.toFloat() / (total - 1))
                    .coerceIn(0f, 1f)
            }
        }
        val handleY = with(density) { (scrubFrac * track).toDp() }
        AnimatedVisibility(visible = scrubbing || gridState.isScrollInProgress,
            modifier = Modifier.align(Alignment.TopEnd),
            enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize()) {
                if (scrubbing) {
                    // Jahreszahl-Marker rechts an der Spur, nur mit echtem Jahr
                    // (4-stellige Endzahl); zu dicht gelegene rauswerfen.
                    val marks = remember(labels) {
                        val all = ArrayList<Pair<String, Float>>()
                        var lastYear = ""
                        labels.forEachIndexed { i, l ->
                            val y = l.takeLast(4)
                            // Only labels whose last four characters are all digits count. A mark
                            // is added only when that year differs from the previously found one,
                            // so a run of equal years yields one mark at its first index.
                            if (y != lastYear && y.length == 4 && y.all { c -> c.isDigit() }) {
                                lastYear = y; all.add(y to i.toFloat() / (total - 1))
                            }
                        }
                        val kept = ArrayList<Pair<String, Float>>()
                        for (m in all) {
                            // Marks closer than 0.04 of the track to the last kept mark are
                            // dropped, and the first mark of a cluster wins. Example: 0.10, 0.12
                            // and 0.15 keep 0.10 and 0.15.
                            if (kept.isNotEmpty() && m.second - kept.last().second < 0.04f) continue
                            kept.add(m)
                        }
                        kept
                    }
                    marks.forEach { (year, f) ->
                        Text(year, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                            color = markColor,
                            modifier = Modifier.align(Alignment.TopEnd)
                                .offset(x = (-14).dp,
                                    y = with(density) { (f * track).toDp() }))
                    }
                }
                if (scrubbing) {
                    // The index is found by truncating the fraction, and getOrNull turns any
                    // out-of-range index into an empty label.
                    val label = labels.getOrNull((scrubFrac * (total - 1)).toInt()) ?: ""
                    Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        color = Color.White, maxLines = 1,
                        modifier = Modifier.align(Alignment.TopEnd)
                            .offset(x = (-24).dp, y = handleY + 8.dp)
                            .background(MpdBlue, RoundedCornerShape(15.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp))
                }
                Box(Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-5).dp)
                    // graphicsLayer-Lambda: liest den State erst in der Layer-Phase,
                    // verschiebt also bei Änderung nur, statt neu zu komponieren.
                    .graphicsLayer {
                        // The handle is placed by the drag position while scrubbing and by the
                        // grid position otherwise, both scaled to the same track.
                        translationY = (if (scrubbing) scrubFrac else followFrac) * track
                    }
                    .size(width = if (scrubbing) 10.dp else 7.dp, height = handleH)
                    .background(MpdBlue, RoundedCornerShape(5.dp))
                )
            }
        }
        // The 48dp touch strip sits outside AnimatedVisibility, so drags start even while the
        // overlay is faded out. pointerInput restarts its gesture loop when total or heightPx
        // change.
        Box(Modifier.align(Alignment.TopEnd).fillMaxHeight().width(48.dp)
            .pointerInput(total, heightPx) {
                detectVerticalDragGestures(
                    onDragStart = { off ->
                        scrubbing = true
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        scrubFrac = (off.y / heightPx).coerceIn(0f, 1f)
                        onJump((scrubFrac * (total - 1)).toInt())
                    },
                    onDragEnd = { scrubbing = false },
                    onDragCancel = { scrubbing = false },
                    onVerticalDrag = { change, _ ->
                        change.consume()
                        scrubFrac = (change.position.y / heightPx).coerceIn(0f, 1f)
                        onJump((scrubFrac * (total - 1)).toInt())
                        // Kleines Tock, sobald ein neues Label erreicht wird.
                        val lab = labels.getOrNull((scrubFrac * (total - 1)).toInt()) ?: ""
                        if (lab != lastHapticLabel) {
                            // lastHapticLabel is not reset when a drag starts, so the first move
                            // of a new drag stays silent if it lands on the label where the
                            // previous drag ended.
                            lastHapticLabel = lab
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                )
            })
    }
}
