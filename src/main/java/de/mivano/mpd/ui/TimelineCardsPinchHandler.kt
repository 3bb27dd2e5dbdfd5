/*
 * Watches each touch gesture on the cards grid before its children see it and multiplies the zoom
 * of every multi-pointer event into a running total. When that total crosses a threshold, it fires
 * onPinch at most once per gesture. Spreading lowers the level by one and pinching in raises it by
 * one, clamped to 0..4. The anchor passed along is the first item of the group at the first
 * visible grid index, or null.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

import de.mivano.mpd.api.TimelineItem

/**
 * Erkennt Zwei-Finger-Pinch auf dem Cards-Grid ([TimelineCards]).
 */
internal class TimelineCardsPinchHandler(
    private val level: Int,
    private val groups: List<Pair<String, List<TimelineItem>>>,
    private val state: LazyGridState,
    private val onPinch: (Int, TimelineItem?) -> Unit,
) {
    suspend operator fun invoke(pointerInput: PointerInputScope) {
        pointerInput.awaitEachGesture {
            // The Initial pass and requireUnconsumed=false let the handler see touches even after
            // children consumed them.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var pinched = false
            var zoom = 1f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.none { it.pressed }) break
                if (event.changes.size > 1) {
                    zoom *= event.calculateZoom()
                    event.changes.forEach { it.consume() }
                    if (!pinched) {
                        val nextLevel = when {
                            // For example, a zoom of 1.5 at level 2 gives 1, while at level 0 the
                            // clamp keeps 0, so nothing fires.
                            zoom > 1.35f -> level - 1
                            zoom < 0.72f -> level + 1
                            else -> level
                        }.coerceIn(0, 4)
                        if (nextLevel != level) {
                            pinched = true
                            val anchor = groups.getOrNull(state.firstVisibleItemIndex)?.second?.firstOrNull()
                            onPinch(nextLevel, anchor)
                        }
                    }
                }
            }
        }
    }
}
