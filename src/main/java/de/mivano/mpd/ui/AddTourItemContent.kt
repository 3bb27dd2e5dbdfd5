/*
 * Draws one tour row of a lazy list by index and marks whether the tour's file is already in the
 * folder. Tapping the row launches a copy of that tour in the given scope. The copy gets the
 * album, both callbacks and the shared status, error-flag and folder-file states, so its results
 * show up through those states.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.Composable
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TourListEntry
import kotlinx.coroutines.launch

internal class AddTourItemContent(
    private val items: List<Any?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: AppViewModel,
    private val album: de.mivano.mpd.OpenAlbum,
    private val onPicked: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val folderFiles: androidx.compose.runtime.MutableState<Set<String>>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val statusIsError: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            // Items must be TourListEntry values, since any other item throws here.
            val t = items[index] as TourListEntry
            // Reading folderFiles during composition ties this row to changes in that set.
            val contains = t.filename in folderFiles.value
            TourRow(t, contains) {
                // Copying suspends, so it runs in the scope and not during composition.
                scope.launch { AddTourCopy(t, vm, album, onPicked, onDismiss, status, statusIsError, folderFiles)(this) }
            }
        }
}
