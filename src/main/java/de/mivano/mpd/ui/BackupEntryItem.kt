/*
 * Renders one backup entry as a row of a lazy list, as item content that takes the entry's
 * position. The list, the busy flag and the pending-restore state are passed in as shared state,
 * so this row only reads and writes what its caller owns. A tap stores the entry in the
 * pending-restore state, and the tap is disabled while busy is true.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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

import de.mivano.mpd.api.BackupEntry
import de.mivano.mpd.shared.res.Res

import org.jetbrains.compose.resources.stringResource

internal class BackupEntryItem (
    private val items: List<BackupEntry>,
    private val busy: MutableState<Boolean>,
    private val confirmRestore: MutableState<BackupEntry?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val backup = items[index]
        // The clip comes before clickable so the ripple keeps the rounded corners, and padding
        // comes after it so the padded area still takes taps. remember(backup) reuses the click
        // lambda until the entry changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    enabled = !busy.value,
                    // Selecting a backup asks for confirmation before restoring it
                    onClick = remember(backup) {
                        { confirmRestore.value = backup }
                    }
                )
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the column the row's remaining width, and the ellipsis below is
            // measured against that width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = formatBackupDate(backup.created),
                    fontSize = 14.sp
                )
                // The size is divided by 1024, so 2048 shows as 2. The text is held to one line,
                // so a long filename ends in an ellipsis.
                Text(
                    text = stringResource(
                        Res.string.backups_size,
                        backup.size / 1024,
                        backup.filename
                    ),
                    color = MpdMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
