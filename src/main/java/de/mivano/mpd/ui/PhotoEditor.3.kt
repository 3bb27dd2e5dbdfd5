package de.mivano.mpd.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.CropBox
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.PhotoEditParams
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.editor_flip_h
import de.mivano.mpd.shared.res.editor_flip_v
import de.mivano.mpd.shared.res.editor_no_changes
import de.mivano.mpd.shared.res.status_save_error
import de.mivano.mpd.shared.res.status_saved
import de.mivano.mpd.shared.res.status_saved_backup
import de.mivano.mpd.shared.res.status_saving
import de.mivano.mpd.state.Texte
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Applies the current edits: local photos through [dienste], all others through the server API.
 *  Without any change the editor just closes after a short notice. */
private fun save(
    cMuted: Color,
    scope: CoroutineScope,
    photo: Photo,
    dienste: SystemDienste,
    vm: AppViewModel,
    rotation: MutableState<Int>,
    flipH: MutableState<Boolean>,
    flipV: MutableState<Boolean>,
    straighten: MutableState<Float>,
    brightness: MutableState<Float>,
    contrast: MutableState<Float>,
    saturation: MutableState<Float>,
    cropRect: MutableState<Rect?>,
    status: MutableState<Pair<String, Color>>,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any turn
    // into 0..359: -90 gives 270, and 450 gives 90.
    val rot = ((rotation.value % 360) + 360) % 360
    // Sliders are rounded to whole numbers, and crop corners become origin plus size: left 0.1 and
    // right 0.9 give width 0.8.
    val params = PhotoEditParams(
        rot,
        flipH.value,
        flipV.value,
        straighten.value,
        brightness.value.roundToInt(),
        contrast.value.roundToInt(),
        saturation.value.roundToInt(),
        cropRect.value?.let { r ->
            CropBox(r.left, r.top, r.right - r.left, r.bottom - r.top)
        },
    )
    // Nothing to save, so busy is never set and the editor closes after 1.2 s.
    if (params.isNoOp) {
        status.value = Texte.t(Res.string.editor_no_changes) to cMuted
        scope.launch { delay(1200); onClose() }
        return
    }
    busy.value = true; status.value = Texte.t(Res.string.status_saving) to cMuted

    if (photo.isLocal) {
        // A blank callback message means success; any other text is shown as the error.
        dienste.bearbeiteLokal(vm, photo, params) { msg ->
            status.value = msg to (if (msg.isBlank()) MpdGreen else MpdRed)
            busy.value = false
        }
        return
    }

    scope.launch {
        try {
            val bu = vm.api.editPhoto(
                vm.baseUrl, photo.space, photo.album,
                photo.file, params)
            // Runs only after a successful edit, because an exception skips it.
            vm.bumpEditVersion(photo.file)
            status.value = (if (bu != null) (Texte.t(Res.string.status_saved_backup, bu) ?: Texte.t(Res.string.status_saved)) else Texte.t(Res.string.status_saved)) to MpdGreen
            delay(900); onClose()
        } catch (e: Exception) {
            // On failure the editor stays open; finally still clears busy.
            status.value = (e.message ?: Texte.t(Res.string.status_save_error)) to MpdRed
        } finally { busy.value = false }
    }
}

/** Stores the crop rectangle currently being dragged. */
private fun onCropDraftChange(cropDraft: MutableState<Rect>, rect: Rect) {
    cropDraft.value = rect
}

/** The rotate/flip/straighten transform of the preview. */
private fun GraphicsLayerScope.applyPreviewTransform(
    rotation: MutableState<Int>,
    straighten: MutableState<Float>,
    flipH: MutableState<Boolean>,
    flipV: MutableState<Boolean>,
) {
    // Straightening adds to the quarter-turn rotation, and a negative scale mirrors that axis.
    rotationZ = rotation.value + straighten.value
    scaleX = if (flipH.value) -1f else 1f
    scaleY = if (flipV.value) -1f else 1f
}

/** Turns the transient crop drag values into the committed [cropRect] (or removes it when the image
 *  was untouched) and leaves crop mode. */
private fun commitCropDraft(
    cropDraft: MutableState<Rect>,
    cropRect: MutableState<Rect?>,
    cropMode: MutableState<Boolean>,
) {
    val d = cropDraft.value
    // The draft counts as a crop only if some edge sits more than 0.001 inside the 0..1 bounds; a
    // nearly full-frame draft clears the crop instead.
    cropRect.value = if (d.left > 0.001f || d.top > 0.001f ||
                         d.right < 0.999f || d.bottom < 0.999f) d else null
    cropMode.value = false
}

// ── Small local icons (flip) ────────────────────────────────────────────────
@Composable
private fun flipHIcon(flipH: MutableState<Boolean>) =
    Icon(MpdIcons.flipH, stringResource(Res.string.editor_flip_h), Modifier.size(22.dp),
        if (flipH.value) MpdBlue else MpdText)

@Composable
private fun flipVIcon(flipV: MutableState<Boolean>) =
    Icon(MpdIcons.flipV, stringResource(Res.string.editor_flip_v), Modifier.size(22.dp),
        if (flipV.value) MpdBlue else MpdText)
