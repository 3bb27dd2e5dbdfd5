/*
 * Shows a dialog where the user picks which device folders feed the timeline, with each folder's
 * state read from and written to the shared AppViewModel. On first composition it asks the view
 * model to load the folder list, then renders either a notice (when the list is null) or a
 * scrolling list of folder rows. Each row reads hidden state from vm.timelineHiddenBuckets and
 * flips it through vm.toggleTimelineBucket, keyed by folder name. The dialog keeps no state of its
 * own, so toggles go straight to the view model and the Done button only closes the dialog.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.done
import de.mivano.mpd.shared.res.folders_intro
import de.mivano.mpd.shared.res.folders_items_n
import de.mivano.mpd.shared.res.folders_need_permission
import de.mivano.mpd.shared.res.folders_timeline_title
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Dialog: choose which device folders show their photos in the timeline. */
@Composable
fun TimelineFoldersDialog(vm: AppViewModel, imageLoader: ImageLoader, onDismiss: () -> Unit) {
    val colors = Mpd.colors
    // The Unit key runs the load once when the dialog enters composition, not on every
    // recomposition. Reopening the dialog starts a new composition and so loads again.
    LaunchedEffect(Unit) { vm.loadDeviceFolderList() }
    // Outside taps and the Done button both just call onDismiss; there is no cancel path that
    // undoes toggles already sent to the view model.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.done)) }
        },
        title = { Text(stringResource(Res.string.folders_timeline_title)) },
        text = {
            Column {
                Text(
                    stringResource(Res.string.folders_intro),
                    color = colors.muted,
                    fontSize = 12.sp,
                )
                val folders = vm.deviceFolderList
                // A null list is the only case that shows the folders_need_permission text. An
                // empty but non-null list goes to the else branch and renders an empty LazyColumn.
                if (folders == null) {
                    Text(
                        stringResource(Res.string.folders_need_permission),
                        color = colors.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                } else {
                    // The 320dp cap keeps a long folder list from growing the dialog, so the list
                    // scrolls inside it instead.
                    LazyColumn(
                        Modifier
                            .heightIn(max = 320.dp)
                            .padding(top = 10.dp),
                    ) {
                        // Rows are addressed by index with no stable key.
                        items(folders.size) { i ->
                            val f = folders[i]
                            // Membership in the hidden set means unchecked, so a folder absent
                            // from the set is shown by default. Folders sharing a name share one
                            // entry and toggle together.
                            val shown = f.name !in vm.timelineHiddenBuckets
                            // Clicking anywhere on the row and clicking the checkbox call the same
                            // toggle, so both paths stay in step.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable { vm.toggleTimelineBucket(f.name) }
                                    .padding(horizontal = 2.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The tinted 42dp box doubles as a placeholder, staying visible
                                // when preview is null or the image has not loaded yet.
                                Box(
                                    Modifier
                                        .size(42.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(colors.surfaceAlt),
                                ) {
                                    f.preview?.let { p ->
                                        AsyncImage(
                                            model = p,
                                            contentDescription = null,
                                            imageLoader = imageLoader,
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.size(42.dp),
                                        )
                                    }
                                }
                                // The weight takes all width left after the thumbnail and
                                // checkbox, keeping the checkbox pinned to the row's end.
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .padding(start = 12.dp, end = 8.dp),
                                ) {
                                    Text(f.name, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                    // The count is passed twice: first to choose the plural form,
                                    // then as the format argument. For example, a count of 1
                                    // selects the singular form and fills in 1.
                                    Text(
                                        pluralStringResource(
                                            Res.plurals.folders_items_n,
                                            f.count,
                                            f.count,
                                        ),
                                        color = colors.muted,
                                        fontSize = 11.sp,
                                    )
                                }
                                // The checkbox takes its value from shown rather than holding its
                                // own state, so it changes only after the view model's hidden set
                                // changes.
                                Checkbox(
                                    checked = shown,
                                    onCheckedChange = { vm.toggleTimelineBucket(f.name) },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = colors.gold,
                                        uncheckedColor = colors.muted,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
