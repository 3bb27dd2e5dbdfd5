package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.crop_load_failed
import de.mivano.mpd.shared.res.crop_load_failed_reason
import de.mivano.mpd.shared.res.editor_apply
import de.mivano.mpd.shared.res.editor_brightness
import de.mivano.mpd.shared.res.editor_cancel
import de.mivano.mpd.shared.res.editor_close
import de.mivano.mpd.shared.res.editor_contrast
import de.mivano.mpd.shared.res.editor_crop
import de.mivano.mpd.shared.res.editor_crop_active
import de.mivano.mpd.shared.res.editor_flip_h
import de.mivano.mpd.shared.res.editor_flip_v
import de.mivano.mpd.shared.res.editor_local_hint
import de.mivano.mpd.shared.res.editor_reset
import de.mivano.mpd.shared.res.editor_reset_confirm
import de.mivano.mpd.shared.res.editor_reset_crop
import de.mivano.mpd.shared.res.editor_reset_question
import de.mivano.mpd.shared.res.editor_rotate
import de.mivano.mpd.shared.res.editor_saturation
import de.mivano.mpd.shared.res.editor_save
import de.mivano.mpd.shared.res.editor_save_error
import de.mivano.mpd.shared.res.editor_saving
import de.mivano.mpd.shared.res.editor_straighten
import de.mivano.mpd.state.Texte
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun PhotoEditorOverlay(vm: AppViewModel, photo: Photo, imageLoader: ImageLoader, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()

    LokalesSchreiben(vm, onClose)

    val dienste = LocalSystemDienste.current
    val cMuted = MpdMuted
    val context = LocalPlatformContext.current

    var resetConfirm by remember { mutableStateOf(false) }
    var rotation by remember { mutableStateOf(0) }          // degrees, 0..270 step 90
    var flipH by remember { mutableStateOf(false) }
    var flipV by remember { mutableStateOf(false) }
    var straighten by remember { mutableStateOf(0f) }       // degrees -45..+45 (fine rotation)
    var brightness by remember { mutableStateOf(0f) }       // -100..+100 (per cent)
    var contrast by remember { mutableStateOf(0f) }         // -100..+100 (per cent)
    var saturation by remember { mutableStateOf(0f) }       // -100..+100 (per cent, 0 = unveraendert)
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<Pair<String, Color>?>(null) }
    var cropMode by remember { mutableStateOf(false) }
    // Crop state: the last APPLIED frame (single image-relative normalized rect, or null =
    // no crop) and the frame currently being edited in crop mode.
    var cropRect by remember { mutableStateOf<Rect?>(null) }
    var cropDraft by remember { mutableStateOf(Rect(0f, 0f, 1f, 1f)) }
    // Decode the source frame (capped at 2048 px) for the crop preview only.
    var srcBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var cropError by remember { mutableStateOf<String?>(null) }
    // The frame is decoded only on the first entry into crop mode. After a failure srcBitmap stays
    // null, so the next entry retries and clears the old error first. Leaving crop mode cancels a
    // load that is still running.
    LaunchedEffect(cropMode) {
        if (cropMode && srcBitmap == null) {
            cropError = null
            // A software bitmap is requested so its pixels can be read on the CPU for the crop
            // preview.
            val result = imageLoader.execute(
                ImageRequest.Builder(context).data(photo.xlUrl).size(2048).softwareBitmap().build()
            )
            val bmp = result.image?.zuImageBitmap()
            if (bmp != null) srcBitmap = bmp
            else cropError = (result as? ErrorResult)?.throwable?.let {
                Texte.t(Res.string.crop_load_failed_reason, it.javaClass.simpleName)
            } ?: Texte.t(Res.string.crop_load_failed)
        }
    }
    // Rebuilt only when one of the three sliders changes. Geometry edits reuse the same filter.
    val colorFilter = remember(brightness, contrast, saturation) {
        // Saettigung: 0 = vollstaendig entsaettigt, 1 = unveraendert.
        val sat = ColorMatrix().apply { setToSaturation(1f + saturation / 100f) }
        // Contrast scales each channel around mid-grey 127.5. The offset keeps that value fixed:
        // with contrast +50, c = 1.5 and the offset is (0.5 - 0.75) * 255 = -63.75, so 1.5 * 127.5
        // - 63.75 = 127.5. Brightness then scales the whole result, so brightness -100 (b = 0)
        // gives black.
        val c = 1f + contrast / 100f
        val b = 1f + brightness / 100f
        val cb = ColorMatrix(
            floatArrayOf(
                c * b, 0f, 0f, 0f, (0.5f - 0.5f * c) * 255f * b,
                0f, c * b, 0f, 0f, (0.5f - 0.5f * c) * 255f * b,
                0f, 0f, c * b, 0f, (0.5f - 0.5f * c) * 255f * b,
                0f, 0f, 0f, 1f, 0f
            )
        )
        // The saturation matrix keeps grey as grey, and the contrast/brightness part is a uniform
        // scale plus an equal offset per channel. So the two can be combined in either order with
        // the same result.
        cb.timesAssign(sat)
        ColorFilter.colorMatrix(cb)
    }

    // Writes the current edits back; busy and status show the progress.
    fun save() {
        // Setting busy disables Reset, Close and Save, so a second save cannot start while one is
        // running.
        busy = true
        status = Texte.t(Res.string.editor_saving) to cMuted
        scope.launch {
            // Failures are shown in the status line and the editor stays open with all edits
            // intact. busy is cleared on both paths.
            runCatching {
                dienste.saveEditedPhoto(
                    vm, photo, rotation, flipH, flipV, straighten, brightness, contrast, saturation, cropRect
                )
            }.onSuccess {
                // On success the status is cleared before closing, so no "saving" text is left
                // behind.
                status = null
                onClose()
            }.onFailure {
                status = Texte.t(Res.string.editor_save_error, it.message ?: it.javaClass.simpleName) to MpdRed
            }
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Preview
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(), contentAlignment = Alignment.Center
        ) {
            if (cropMode) {
                // Crop frame over the uncropped frame, transformed the live way
                // (see cropPreviewBitmap).
                val preview = remember(srcBitmap, rotation, flipH, flipV, straighten) {
                    srcBitmap?.let { cropPreviewBitmap(it, rotation, flipH, flipV, straighten) }
                }
                // The error text is read through a delegated property, so it cannot be smart-cast
                // and needs the explicit non-null assertion.
                if (cropError != null) Text(
                    cropError!!, color = MpdRed, fontSize = 14.sp,
                    modifier = Modifier.padding(24.dp)
                )
                else CropEditor(
                    bitmap = preview,
                    rect = cropDraft,
                    onRectChange = { cropDraft = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                )
            } else AsyncImage(
                model = photo.xlUrl,
                imageLoader = imageLoader,
                contentDescription = photo.file,
                contentScale = ContentScale.Fit,
                colorFilter = colorFilter,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .graphicsLayer {
                        // Coarse and fine rotation share one angle. For example, rotation 90 and
                        // straighten -5 turn the preview by 85°.
                        rotationZ = rotation.toFloat() + straighten
                        // A 180° turn about the Y axis mirrors left and right. Turning about the X
                        // axis below mirrors top and bottom.
                        rotationY = if (flipH) 180f else 0f
                        rotationX = if (flipV) 180f else 0f
                    }
            )
        }
        if (cropMode) Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xF2141414))
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // This resets only the draft. cropRect is replaced only through Apply.
                TextButton(onClick = { cropDraft = Rect(0f, 0f, 1f, 1f) }) {
                    Text(stringResource(Res.string.editor_reset_crop))
                }
                // Cancel drops the draft and keeps the last applied crop.
                TextButton(onClick = {
                    cropMode = false
                }) { Text(stringResource(Res.string.editor_cancel)) }
                TextButton(onClick = {
                    cropRect = cropDraft
                    cropMode = false
                }) { Text(stringResource(Res.string.editor_apply)) }
            }
        }
        else Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xF2141414))
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            @Composable
            fun slider(
                label: String,
                value: Float,
                range: ClosedFloatingPointRange<Float>,
                valueText: String,
                onChange: (Float) -> Unit,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(label, color = MpdMuted, fontSize = 12.sp)
                    Slider(
                        value = value,
                        onValueChange = onChange,
                        valueRange = range,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp)
                    )
                    Text(valueText, color = MpdMuted, fontSize = 12.sp)
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Stays within 0, 90, 180 and 270. The fourth turn wraps back to 0.
                IconButton(onClick = { rotation = (rotation + 90) % 360 }) { Text(stringResource(Res.string.editor_rotate)) }
                IconButton(onClick = { flipH = !flipH }) {
                    Text(stringResource(Res.string.editor_flip_h), color = if (flipH) MpdGoldLt else Color.White)
                }
                IconButton(onClick = { flipV = !flipV }) {
                    Text(stringResource(Res.string.editor_flip_v), color = if (flipV) MpdGoldLt else Color.White)
                }
                // Re-entering crop mode preloads the last applied frame; a small mark
                // (tap to remove) shows that a crop is currently active.
                IconButton(onClick = {
                    cropDraft = cropRect ?: Rect(0f, 0f, 1f, 1f)
                    cropMode = true
                }) {
                    Text(stringResource(Res.string.editor_crop), color = if (cropRect != null) MpdGoldLt else Color.White)
                }
            }
            // Tapping this mark removes the applied crop without entering crop mode.
            if (cropRect != null) Text(
                stringResource(Res.string.editor_crop_active),
                color = MpdGoldLt,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable { cropRect = null }
                    .padding(vertical = 2.dp)
            )
            // The value text is rounded for display only. A value of 12.6 shows as 13, but the
            // unrounded value is saved.
            slider(stringResource(Res.string.editor_brightness), brightness, -100f..100f, brightness.roundToInt().toString()) { brightness = it }
            slider(stringResource(Res.string.editor_contrast), contrast, -100f..100f, contrast.roundToInt().toString()) { contrast = it }
            slider(stringResource(Res.string.editor_saturation), saturation, -100f..100f, saturation.roundToInt().toString()) { saturation = it }
            if (photo.isLocal()) {
                Text(
                    stringResource(Res.string.editor_local_hint), color = MpdGoldLt, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
                )
            }
            // Shown with one decimal and a degree sign, for example -12.3°.
            slider(stringResource(Res.string.editor_straighten), straighten, -45f..45f, "%.1f\u00b0".format(straighten)) { straighten = it }
            status?.let { (txt, col) ->
                Text(txt, color = col, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reset to the original is offered only for photos that are not local.
                if (!photo.isLocal()) TextButton(
                    onClick = { resetConfirm = true },
                    enabled = !busy
                ) { Text(stringResource(Res.string.editor_reset)) }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose, enabled = !busy) { Text(stringResource(Res.string.editor_close)) }
                TextButton(onClick = {
                    save()
                }, enabled = !busy) { Text(stringResource(Res.string.editor_save)) }
            }
        }
    }

    // Confirmation for the reset button.
    if (resetConfirm) AlertDialog(
        onDismissRequest = { resetConfirm = false },
        confirmButton = {
            TextButton(onClick = {
                status = Texte.t(Res.string.editor_saving) to cMuted
                scope.launch {
                    // The dialog is closed and busy is set right away. The reset itself runs in
                    // the coroutine and closes the editor when it returns.
                    vm.resetPhotoToOriginal(photo)
                    onClose()
                }
                resetConfirm = false
                busy = true
            }) { Text(stringResource(Res.string.editor_reset_confirm)) }
        },
        dismissButton = { TextButton(onClick = { resetConfirm = false }) { Text(stringResource(Res.string.editor_cancel)) } },
        title = { Text(stringResource(Res.string.editor_reset)) },
        text = { Text(stringResource(Res.string.editor_reset_question)) }
    )
}
