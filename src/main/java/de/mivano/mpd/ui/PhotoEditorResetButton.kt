/*
 * Renders the editor's reset button, which discards a photo's edits in a coroutine and then closes
 * the editor or shows the error. The caller owns the confirmation, busy and status states, and
 * this button writes all three. The click sets them at once, and the launched work changes them
 * again when it ends.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.editor_cancel
import de.mivano.mpd.shared.res.editor_crop
import de.mivano.mpd.shared.res.editor_reset
import de.mivano.mpd.shared.res.status_resetting
import de.mivano.mpd.state.Texte
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource


@Composable
private fun ResetButton(
    cMuted: Color,
    scope: CoroutineScope,
    vm: AppViewModel,
    photo: Photo,
    onClose: () -> Unit,
    resetConfirm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<String, Color>>
) {
    // The confirmation is cleared and busy is set before anything is launched, so the status text
    // appears right after the click.
    TextButton(onClick = {
        resetConfirm.value = false
        busy.value = true
        status.value = Texte.t(Res.string.status_resetting) to cMuted
        scope.launch {
            // Both steps share one runCatching, so a failure in either one goes to the onFailure
            // branch.
            val result = runCatching {
                vm.resetPhotoEdits(photo)
                // If the snapshot is null, the gallery is not reopened, but the reset still counts
                // as a success.
                val snapshot = vm.snapshot.value
                if (snapshot != null) vm.openRemoteGallery(snapshot, photo)
            }

            // Busy is cleared before the result is checked, so it ends false after either outcome.
            busy.value = false
            result.fold(
                onSuccess = { onClose() },
                onFailure = { e -> status.value = describeError(e) to MpdRed }
            )
        }
    }) { Text(stringResource(Res.string.editor_reset), color = MpdRed) }
}
