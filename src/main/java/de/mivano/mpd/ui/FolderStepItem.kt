/*
 * Renders one tappable row for a FolderCandidate, with a 52dp square preview on the left and a
 * two-line label on the right. Tapping anywhere on the row passes that same folder back through
 * onPick, and the row keeps no state of its own. The preview URL is vm.baseUrl followed by the
 * path MpdApi.thumbnailPath builds from the folder's space, name and first photo at size "sm". The
 * image is fetched with the caller's ImageLoader, and the palette supplies both text tints.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.FolderCandidate
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.create_media_count
import de.mivano.mpd.shared.res.space_personal
import de.mivano.mpd.shared.res.space_shared
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.stringResource

/** Row for one folder in the folder-picking step of the create-album dialog. */
@Composable
internal fun folderStepItem(
    folder: FolderCandidate,
    onPick: (FolderCandidate) -> Unit,
    vm: AppViewModel,
    imageLoader: ImageLoader,
    colors: MpdPalette,
) {
        // Modifier order matters here: clip comes before clickable, so the press ripple stays
        // inside the 10dp rounded corners. Padding comes after clickable, so the 8dp margin is
        // still part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { onPick(folder) }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Thumbnail, or a folder icon when the folder has no photo
            if (folder.firstPhoto != null) {
                // The description is null because the folder name is shown as text beside the
                // image. The translucent background is drawn behind the image, so a grey square
                // fills the slot until the image appears.
                AsyncImage(
                    model = vm.baseUrl + MpdApi.thumbnailPath(folder.space, folder.folderName, folder.firstPhoto, "sm"),
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x22000000)),
                )
            } else {
                // This uses the same size, clip and background as the image branch, so both cases
                // fill an identical slot and the text column lines up.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x22000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        MpdIcons.folder,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.muted,
                    )
                }
            }
            // This gap separates the preview from the label column.
            Spacer(Modifier.width(12.dp))

            // Title + meta
            Column {
                // No line limit is set, so a long folder name wraps onto more lines instead of
                // being cut off.
                Text(
                    folder.folderName,
                    color = colors.text,
                    fontWeight = FontWeight.Medium,
                )
                // The inner lookup picks the space label: only the exact value "shared" selects
                // the shared label, and any other value falls back to personal. For example,
                // mediaCount 14 in space "shared" formats create_media_count with 14 and the
                // shared label.
                Text(
                    stringResource(
                        Res.string.create_media_count,
                        folder.mediaCount,
                        stringResource(
                            if (folder.space == "shared") Res.string.space_shared else Res.string.space_personal,
                        ),
                    ),
                    color = colors.muted,
                    fontSize = 12.sp,
                )
            }
        }
}
