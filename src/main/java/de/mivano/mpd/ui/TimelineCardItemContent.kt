/*
 * Draws the card for one titled timeline group in a grid cell, passing TimelineCard the level-4
 * flag and a click callback.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import coil3.ImageLoader

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TimelineItem

internal class TimelineCardItemContent(
    private val items: List<Pair<String, List<TimelineItem>>>,
    private val model: AppViewModel,
    private val loader: ImageLoader,
    private val level: Int,
    private val onOpenGroup: (TimelineItem, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val (title, group) = items[index]
        // Remembered per callback, group and level; a click opens the group's first item at level
        // 3 when at level 4, otherwise at level 1.
        val onClick = remember(onOpenGroup, group, level) {
            { onOpenGroup(group.first(), if (level == 4) 3 else 1) }
        }
        TimelineCard(
            model,
            loader,
            title,
            group,
            level == 4,
            onClick,
        )
    }
}
