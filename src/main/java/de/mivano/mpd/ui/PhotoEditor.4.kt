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

// Crop icon, highlighted while a crop rectangle is set.
@Composable
private fun CropIcon(
    cropRect: Rect?
) {
    Icon(
        MpdIcons.crop,
        contentDescription = stringResource(Res.string.editor_crop),
        modifier = Modifier.size(22.dp),
        tint = if (cropRect != null) MpdBlue else MpdText
    )
}

@Composable
private fun EditorSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    display: String,
    onChange: (Float) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed label and value widths keep the sliders aligned from row to row, while the
        // slider takes the remaining width.
        Text(label, color = MpdMuted, fontSize = 12.sp, modifier = Modifier.width(92.dp))
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = MpdBlue,
                activeTrackColor = MpdBlue,
                inactiveTrackColor = MpdBorder
            ),
            modifier = Modifier.weight(1f).height(32.dp)
        )
        Text(display, color = MpdText, fontSize = 12.sp, modifier = Modifier.width(46.dp))
    }
}

private fun onBrightnessChange(brightness: MutableState<Float>, value: Float) {
    brightness.value = value
}

private fun onContrastChange(contrast: MutableState<Float>, value: Float) {
    contrast.value = value
}

private fun onSaturationChange(saturation: MutableState<Float>, value: Float) {
    saturation.value = value
}

// Snaps the straighten angle to half-degree steps.
private fun onStraightenChange(straighten: MutableState<Float>, value: Float) {
    // Doubling, rounding and halving snaps the angle to the nearest 0.5°. For example, 3.3 becomes
    // 6.6, rounds to 7 and ends as 3.5. An exact tie such as 1.25 (2.5 doubled) rounds up to 1.5.
    straighten.value = (value * 2).roundToInt() / 2f
}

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
    TextButton(onClick = {
        resetConfirm.value = false
        busy.value = true
        status.value = Texte.t(Res.string.status_resetting) to cMuted
        scope.launch {
            // Both the reset and the gallery reload run inside one runCatching, so a failure in
            // either one shows the error and keeps the editor open.
            val result = runCatching {
                vm.resetPhotoEdits(photo)
                val snapshot = vm.snapshot.value
                // The gallery is reloaded only when a snapshot exists. Without one, the reset
                // still counts as a success and the editor closes.
                if (snapshot != null) vm.openRemoteGallery(snapshot, photo)
            }

            // Busy is cleared before either outcome is handled, so it never stays set after the
            // attempt ends.
            busy.value = false
            result.fold(
                onSuccess = { onClose() },
                onFailure = { e -> status.value = describeError(e) to MpdRed }
            )
        }
    }) { Text(stringResource(Res.string.editor_reset), color = MpdRed) }
}

@Composable
private fun ResetCancelButton(resetConfirm: MutableState<Boolean>) {
    // Cancelling only hides the confirmation and leaves the busy and status state as they are.
    TextButton(onClick = { resetConfirm.value = false }) {
        Text(stringResource(Res.string.editor_cancel), color = MpdText)
    }
}

// Starts cropping from the current crop rectangle, or the full image if none is set.
private fun startCrop(
    cropRect: MutableState<Rect?>,
    cropDraft: MutableState<Rect>,
    cropMode: MutableState<Boolean>
) {
    // Crop rectangles hold fractions of the image size, so 0..1 on both axes covers the whole
    // image.
    cropDraft.value = cropRect.value ?: Rect(left = 0f, top = 0f, right = 1f, bottom = 1f)
    cropMode.value = true
}
