/*
 * Shows one square, cropped, rounded thumbnail whose URL is the view model's base URL followed by
 * the file's thumbnail path. Tapping it closes the create-album dialog and asks the view model to
 * create an album from the folder, with this file as the cover. The caller owns the creating flag,
 * and clicks are disabled while it is true, so a second tap cannot start another creation.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumFileEntry
import de.mivano.mpd.api.FolderCandidate

/**
 * Renders one cover tile of the cover step and starts album creation from the folder when that
 * cover is tapped.
 */
@Composable
internal fun coverStepItem(
    file: AlbumFileEntry,
    vm: AppViewModel,
    folder: FolderCandidate,
    onError: (String?) -> Unit,
    imageLoader: ImageLoader,
    creating: Boolean,
    onCreatingChange: (Boolean) -> Unit,
) {
        AsyncImage(
            model = vm.baseUrl + file.thumbnail,
            contentDescription = file.filename,
            imageLoader = imageLoader,
            modifier = Modifier.padding(3.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                .background(Color(0x22000000))
                .clickable(enabled = !creating) {
                    onCreatingChange(true)
                    vm.createAlbumOpen = false
                    // The callback clears the creating flag whether or not creation failed, then
                    // passes err, which may be null, to onError.
                    vm.createAlbumFromFolder(folder.space, folder.folderName, file.filename) { err ->
                        onCreatingChange(false)
                        onError(err)
                    }
                },
            contentScale = ContentScale.Crop,
        )
}
