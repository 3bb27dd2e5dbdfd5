/*
 * A lazy-list row that shows one album by its title, or by its name when the title is blank;
 * tapping the row copies the current tour into that album.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TourAlbumPickerItem(
    items: List<AlbumSummary>,
    index: Int,
    scope: CoroutineScope,
    vm: AppViewModel,
    filename: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
        // The list is read by position, so index must lie within items.
        val a = items[index]
        // Clicks stay disabled while the shared busy flag is true, so only one copy runs at a time
        // across all rows that share this state.
        Text(
            text = a.title.ifBlank { a.name },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .clickable(
                    enabled = !busy.value,
                    onClick = remember(scope, vm, filename, a, onDismiss) {
                        // The action is remembered and rebuilt only when scope, vm, filename, the
                        // album or onDismiss changes; busy is not among the keys.
                        TourAlbumCopyAction(scope, busy, vm, filename, a, onDismiss)
                    },
                )
                .padding(horizontal = 8.dp, vertical = 10.dp),
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
}
