/*
 * Builds the lazy-list row for one unassigned file, showing an icon and the file name cut to one
 * line with an ellipsis. A click removes the file from the shared files list and then passes it to
 * onPick through FolderFilePickAction.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.UnassignedFile

/**
 * Returns a lambda that takes an index into items, so items must match the list's item count, and
 * an out-of-range index throws. The click action is remembered with f and onPick as keys, so
 * recomposition reuses the same instance until either of them changes.
 */
internal fun folderFileItem(
    items: List<UnassignedFile>,
    onPick: (UnassignedFile) -> Unit,
    files: MutableState<List<UnassignedFile>?>,
    icon: ImageVector,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val f = items[index]
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = remember(f, onPick) { FolderFilePickAction(files, f, onPick) })
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description leaves the icon without its own accessibility label.
        Icon(
            icon, null,
            modifier = Modifier.padding(end = 10.dp).size(20.dp),
            tint = MpdText,
        )
        // The row uses the file's name as its text.
        Text(f.file, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
