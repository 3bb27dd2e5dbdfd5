package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.mixed_selected
import org.jetbrains.compose.resources.stringResource

/**
 * Draws one album row in the mixed picker, with a count of how many selected entries belong to it.
 */
class MixedPickerItemContent(
    private val items: List<Any?>,
    private val selection: MutableState<List<Pair<String, String?>>>,
    private val browsing: MutableState<AlbumSummary?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item reaching this row must be an AlbumSummary, or the cast throws.
        val a = items[index] as AlbumSummary
        // Number of selected entries that belong to this album
        val selCount = selection.value.count { it.first == a.name }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = remember(a) { MixedPickerBrowseClick(a, browsing) })
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = a.title.ifBlank { a.name },
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The count and check icon appear only when at least one entry is selected.
            if (selCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(selCount.toString(), color = MpdGoldLt, fontSize = 12.sp)
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        MpdIcons.check,
                        contentDescription = stringResource(Res.string.mixed_selected),
                        tint = MpdGoldLt,
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
    }
}
