/*
 * Draws one row of an album picker: the row at a given index shows the album's title, or its name
 * when the title is empty, and a trailing year marker. Tapping a row first runs the dismiss
 * callback and then asks the view model to import the current selection into that album,
 * identified by its space and name.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.timeline_year_match

internal class CurateAlbumPickerItem(
    private val items: List<AlbumSummary>,
    private val selYear: String,
    private val onDismiss: () -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The album is read by position, so an index outside items throws; index must come from
        // this same list.
        val album = items[index]
        // Compares text, so selYear must match the year's toString form; a year of 1998 matches
        // only "1998".
        val yearMatch = album.year.toString() == selYear
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // The dismiss callback runs before the import request, in that order, on every
                    // tap.
                    onDismiss()
                    vm.importSelectionTo(album.space, album.name)
                }
                .padding(horizontal = 8.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) { Text(
            album.title.ifEmpty { album.name },
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
            // A year match shows a gold star label instead of the number; otherwise the year
            // appears only when it is above zero, so a year of 0 shows nothing after the title.
            if (yearMatch) IconLabel(
                MpdIcons.star, stringResource(Res.string.timeline_year_match),
                color = MpdGoldLt, fontSize = 11.sp,
                iconSize = 12.dp, gap = 3.dp,
            )
            else if (album.year > 0) Text(
                "${album.year}",
                color = MpdMuted, fontSize = 11.sp,
            )
        }
    }
}
