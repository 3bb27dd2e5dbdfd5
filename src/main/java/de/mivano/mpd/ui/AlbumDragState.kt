/*
 * Tracks an album drag as Compose snapshot state so readers recompose as it moves: start records
 * the dragged element and finger, and computeTarget scans the registered tiles for the nearest
 * drop slot.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import de.mivano.mpd.api.PdxElement

import kotlin.math.abs

class AlbumDragState {
    /**
     * Keyed by element id; computeTarget skips the dragged element's own entry.
     */
    val tiles = mutableStateMapOf<String, DragTile>()
    var draggedElem by mutableStateOf<PdxElement?>(null)
        private set
    var fingerPos by mutableStateOf(Offset.Zero)
    var target by mutableStateOf<DropTarget?>(null)

    data class DropTarget(val id: String, val before: Boolean, val rect: Rect, val horizontal: Boolean)

    fun start(elem: PdxElement, finger: Offset) { draggedElem = elem; fingerPos = finger; target = null }
    fun reset() { draggedElem = null; target = null }

    /**
     * Picks the tile whose center is closest to the finger along the tile's layout axis,
     * considering only tiles whose vertical extent (plus padding) contains the finger.
     */
    fun computeTarget(density: Float): DropTarget? {
        val draggedId = draggedElem?.id ?: return null
        var best: DropTarget? = null
        // Horizontal and vertical tiles share this minimum, so the nearest tile wins on either
        // axis.
        var bestDist = Float.MAX_VALUE
        for ((id, tile) in tiles) {
            if (id == draggedId) continue
            val r = tile.rect
            if (tile.horizontal) {
                val pad = 10f * density
                if (fingerPos.y >= r.top - pad && fingerPos.y <= r.bottom + pad) {
                    val midX = r.left + (r.right - r.left) / 2
                    val dist = abs(fingerPos.x - midX)
                    if (dist < bestDist) {
                        bestDist = dist
                        // E.g. a tile from x 100 to 200 has midX 150; a finger at 140 gives
                        // distance 10 and a drop before it.
                        best = DropTarget(id, fingerPos.x < midX, r, horizontal = true)
                    }
                }
            } else {
                // Vertical tiles take a wider band than the 10 units used for horizontal ones.
                val pad = 30f * density
                if (fingerPos.y >= r.top - pad && fingerPos.y <= r.bottom + pad) {
                    val midY = r.top + (r.bottom - r.top) / 2
                    val dist = abs(fingerPos.y - midY)
                    if (dist < bestDist) {
                        bestDist = dist
                        best = DropTarget(id, fingerPos.y < midY, r, horizontal = false)
                    }
                }
            }
        }
        // Null when nothing is dragged or no padded band holds the finger.
        return best
    }
}
