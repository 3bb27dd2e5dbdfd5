package de.mivano.mpd.ui

import androidx.compose.runtime.Composable
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TourListEntry
import kotlinx.coroutines.launch

private class AddTourItemContent(
    private val items: List<Any?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: AppViewModel,
    private val album: de.mivano.mpd.OpenAlbum,
    private val onPicked: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val folderFiles: androidx.compose.runtime.MutableState<Set<String>>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val statusIsError: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            // The cast throws if the list holds anything but TourListEntry.
            val t = items[index] as TourListEntry
            // The row is flagged when this tour's filename is in the current set.
            val contains = t.filename in folderFiles.value
            TourRow(t, contains) {
                // Resolving suspends, so it runs in the scope and not during composition.
                scope.launch {
                    status.value = "Führe Suche durch…"
                    statusIsError.value = false   // Info-Meldung zeigen
                    val result = vm.resolveAlbumForTour(t.filename)
                    // Only a match picks the tour and closes the dialog; otherwise it stays open.
                    if (result != null) {
                        onPicked(t.filename)
                        onDismiss()
                    } else {
                        // A specific error from the view model wins over the generic text.
                        val fehler = vm.state.value.pictureResolveError
                        status.value = fehler ?: "Album „${album.album}“/„${album.artist}“ in keiner Album-Liste der Tour gefunden."
                        statusIsError.value = true   // Fehlermeldung anzeigen
                        // Replaces the set with the filenames returned for this tour.
                        folderFiles.value = vm.getTourAlbumFilenames(t.filename)
                    }
                }
            }
        }
}
