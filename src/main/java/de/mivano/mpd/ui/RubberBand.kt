/*
 * Tracks a vertical overscroll stretch in one Animatable that the nested-scroll connection writes
 * and the graphics layer reads as a vertical offset. Drag deltas the child cannot use grow the
 * stretch with damping. Drags against the stretch shrink it before the child scrolls. A fling
 * springs it back to zero.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * This is the largest stretch in dp in either direction; it is turned into pixels for the current
 * density.
 */
private const val MAX_STRETCH_DP = 140f
private const val RESISTANCE = 0.55f

/**
 * Adds a gummiband overscroll effect: when a scrollable inside this Modifier cannot scroll
 * any further in the drag direction, the list keeps following the finger and stretches,
 * and springs back with a slight bounce on release.
 */
@Composable
fun Modifier.rubberBandOverscroll(): Modifier {
    val density = LocalDensity.current
    val maxPx = with(density) { MAX_STRETCH_DP.dp.toPx() }
    val stretch = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    val connection = remember {
        object : NestedScrollConnection {
            // Apply a raw pixel delta with resistance that grows toward the limit; returns the new, bounded stretch.
            private fun damped(current: Float, d: Float): Float {
                // Resistance falls as the stretch grows: at half of maxPx the factor is 0.55 × 0.5
                // = 0.275. The 0.05 floor keeps a little movement even at the limit.
                val factor = (RESISTANCE * (1f - kotlin.math.abs(current) / maxPx))
                    .coerceAtLeast(0.05f)
                return (current + d * factor).coerceIn(-maxPx, maxPx)
            }

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                val cur = stretch.value
                // Only finger drags act here, and only while a stretch is showing.
                if (source != NestedScrollSource.UserInput || cur == 0f) return Offset.Zero
                // Finger moved opposite to the stretch direction: undo the stretch first.
                val opposing = (cur > 0f) != (available.y > 0f)
                if (!opposing || available.y == 0f) return Offset.Zero
                // The clamp keeps the stretch from crossing zero. With cur = 30 and y = -50, the
                // new stretch is 0 and -30 is consumed, so the child scrolls the other -20.
                val newStretch = (cur + available.y).let { if (cur > 0f) it.coerceAtLeast(0f) else it.coerceAtMost(0f) }
                val consumed = newStretch - cur
                scope.launch { stretch.snapTo(newStretch) }
                return Offset(0f, consumed)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source != NestedScrollSource.UserInput || available.y == 0f) return Offset.Zero
                scope.launch { stretch.snapTo(damped(stretch.value, available.y)) }
                // All remaining vertical delta is claimed, so no outer scroll parent receives the
                // overscroll.
                return available
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (stretch.value != 0f) {
                    // The fling velocity starts the spring, and its damping ratio below 1 gives
                    // the bounce. Returning zero leaves the whole fling to the child.
                    stretch.animateTo(0f, spring(dampingRatio = 0.6f, stiffness = 200f), available.y)
                }
                return Velocity.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (stretch.value != 0f) {
                    stretch.animateTo(0f, spring(dampingRatio = 0.6f, stiffness = 200f), available.y)
                }
                return Velocity.Zero
            }
        }
    }

    // The translation is read inside the layer block, so only the layer updates while the stretch
    // changes.
    return this
        .nestedScroll(connection)
        .graphicsLayer { translationY = stretch.value }
}
