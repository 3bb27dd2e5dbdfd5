/*
 * Shows a full-screen photo editor that offers quarter-turn rotation, horizontal and vertical
 * mirroring, a fine straighten angle, brightness, contrast and saturation sliders, and a
 * normalized crop rectangle, all held as remembered Compose state inside PhotoEditorOverlay. The
 * normal preview applies these values live, using a graphicsLayer transform and a combined
 * ColorMatrix filter on the AsyncImage. Crop mode swaps the preview for CropEditor over a source
 * bitmap that is decoded the first time crop mode opens. Crop edits go into a draft and become the
 * applied cropRect only through the apply button. Saving and resetting run in the composition's
 * coroutine scope, with busy disabling the buttons and status showing the progress. The private
 * helpers below work on explicit MutableState holders, and their save normalizes the values into
 * PhotoEditParams and then takes either a local or a server path.
 */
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
import androidx.compose.material3.SliderDefaults
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.input.pointer.pointerInput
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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.GraphicsLayerScope
import de.mivano.mpd.api.CropBox
import de.mivano.mpd.api.PhotoEditParams
import de.mivano.mpd.shared.res.editor_no_changes
import de.mivano.mpd.shared.res.status_save_error
import de.mivano.mpd.shared.res.status_saved
import de.mivano.mpd.shared.res.status_saved_backup
import de.mivano.mpd.shared.res.status_saving
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The editor takes the photo and the loader that draws it, and calls onClose when the close button
 * is pressed, after a successful save, or once a reset has finished.
 */
@Composable
fun PhotoEditorOverlay(vm: AppViewModel, photo: Photo, imageLoader: ImageLoader, onClose: () -> Unit) {
    // The scope is tied to this composition, so the save and reset coroutines are cancelled if the
    // overlay leaves composition before they finish.
    val scope = rememberCoroutineScope()

    LokalesSchreiben(vm, onClose)

    // This composition local supplies saveEditedPhoto, which the local save function below calls
    // with every edit value.
    val dienste = LocalSystemDienste.current
    val cMuted = MpdMuted
    val context = LocalPlatformContext.current

    var resetConfirm by remember { mutableStateOf(false) }
    // The rotate button adds 90 modulo 360, so the value cycles 0, 90, 180, 270 and back to 0.
    var rotation by remember { mutableStateOf(0) }          // degrees, 0..270 step 90
    var flipH by remember { mutableStateOf(false) }
    var flipV by remember { mutableStateOf(false) }
    // The preview adds this angle to the quarter turn, so a rotation of 90 with a straighten of
    // 2.5 draws at 92.5 degrees.
    var straighten by remember { mutableStateOf(0f) }       // degrees -45..+45 (fine rotation)
    var brightness by remember { mutableStateOf(0f) }       // -100..+100 (per cent)
    var contrast by remember { mutableStateOf(0f) }         // -100..+100 (per cent)
    var saturation by remember { mutableStateOf(0f) }       // -100..+100 (per cent, 0 = unveraendert)
    var busy by remember { mutableStateOf(false) }
    // The status holds the text and its colour together; null hides the status line under the
    // sliders.
    var status by remember { mutableStateOf<Pair<String, Color>?>(null) }
    var cropMode by remember { mutableStateOf(false) }
    // Crop state: the last APPLIED frame (single image-relative normalized rect, or null =
    // no crop) and the frame currently being edited in crop mode.
    var cropRect by remember { mutableStateOf<Rect?>(null) }
    // The draft uses normalized image coordinates, where (0,0)-(1,1) is the whole frame, and it
    // only becomes cropRect through the apply button.
    var cropDraft by remember { mutableStateOf(Rect(0f, 0f, 1f, 1f)) }
    // Decode the source frame (capped at 2048 px) for the crop preview only.
    var srcBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var cropError by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on cropMode, so it reruns on every toggle, but it loads only when
    // entering crop mode with no bitmap yet. Leaving crop mode mid-load cancels this coroutine.
    LaunchedEffect(cropMode) {
        if (cropMode && srcBitmap == null) {
            cropError = null
            // The request uses the same URL and mitEditVersion call as the normal preview, limited
            // to a size of 2048.
            val result = imageLoader.execute(
                ImageRequest.Builder(context).data(photo.xlUrl).mitEditVersion(vm, photo, photo.xlUrl).size(2048).softwareBitmap().build()
            )
            // If the result has no image, or its conversion returns null, cropError gets set and
            // the crop area shows that text instead of CropEditor.
            val bmp = result.image?.zuImageBitmap()
            if (bmp != null) srcBitmap = bmp
            else cropError = (result as? ErrorResult)?.throwable?.let {
                Texte.t(Res.string.crop_load_failed_reason, it.javaClass.simpleName)
            } ?: Texte.t(Res.string.crop_load_failed)
        }
    }
    // The filter is rebuilt only when one of the three slider values changes, not on every
    // recomposition.
    val colorFilter = remember(brightness, contrast, saturation) {
        // Saettigung: 0 = vollstaendig entsaettigt, 1 = unveraendert.
        val sat = ColorMatrix().apply { setToSaturation(1f + saturation / 100f) }
        // Contrast scales each channel around the midpoint 127.5 through the offset (0.5 - 0.5c) *
        // 255. At +50, c = 1.5, so the offset is -63.75 and a channel value of 200 becomes 300 -
        // 63.75 = 236.25.
        val c = 1f + contrast / 100f
        // Brightness multiplies both the contrast scale and its offset. At +20 with contrast 0, a
        // channel value of 100 becomes 120, and at -100 every colour channel goes to 0.
        val b = 1f + brightness / 100f
        val cb = ColorMatrix(
            floatArrayOf(
                c * b, 0f, 0f, 0f, (0.5f - 0.5f * c) * 255f * b,
                0f, c * b, 0f, 0f, (0.5f - 0.5f * c) * 255f * b,
                0f, 0f, c * b, 0f, (0.5f - 0.5f * c) * 255f * b,
                0f, 0f, 0f, 1f, 0f
            )
        )
        // Multiplying in the saturation matrix lets a single colorMatrix filter carry all three
        // adjustments.
        cb.timesAssign(sat)
        ColorFilter.colorMatrix(cb)
    }

    // Writes the current edits back; busy and status show the progress.
    fun save() {
        // Setting busy before launching disables close, save and reset at once, so a second tap
        // cannot start another save while this one runs.
        busy = true
        status = Texte.t(Res.string.editor_saving) to cMuted
        scope.launch {
            // Any exception thrown by saveEditedPhoto lands in onFailure and shows a red status
            // with the exception's message, or its class name when there is none.
            runCatching {
                dienste.saveEditedPhoto(
                    vm, photo, rotation, flipH, flipV, straighten, brightness, contrast, saturation, cropRect
                )
            }.onSuccess {
                // On success the status is cleared and the overlay closes straight away, without a
                // confirmation message.
                status = null
                onClose()
            }.onFailure {
                status = Texte.t(Res.string.editor_save_error, it.message ?: it.javaClass.simpleName) to MpdRed
            }
            // Busy is cleared after either outcome, once the success or failure block has run.
            busy = false
        }
    }

    // The preview takes all the height the bottom panel leaves; the panel is either the crop bar
    // or the full set of controls.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Hit here, so the pager's drags and taps below the editor see no pointer events.
            .pointerInput(Unit) {}
    ) {
        // Preview
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(), contentAlignment = Alignment.Center
        ) {
            // In crop mode the colour filter is not applied; CropEditor gets only the geometric
            // transform through cropPreviewBitmap.
            if (cropMode) {
                // Crop frame over the uncropped frame, transformed the live way
                // (see cropPreviewBitmap).
                val preview = remember(srcBitmap, rotation, flipH, flipV, straighten) {
                    // The transformed preview is recomputed only when the bitmap or the geometry
                    // changes. It stays null while loading, and CropEditor then receives null.
                    srcBitmap?.let { cropPreviewBitmap(it, rotation, flipH, flipV, straighten) }
                }
                // A load error replaces the crop editor entirely, so the user can only cancel or
                // reset from the crop bar.
                if (cropError != null) Text(
                    cropError!!, color = MpdRed, fontSize = 14.sp,
                    modifier = Modifier.padding(24.dp)
                )
                else CropEditor(
                    bitmap = preview,
                    crop = cropDraft,
                    onCropChange = { cropDraft = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                )
            } else AsyncImage(
                model = ImageRequest.Builder(context).data(photo.xlUrl).mitEditVersion(vm, photo, photo.xlUrl).build(),
                imageLoader = imageLoader,
                contentDescription = photo.file,
                contentScale = ContentScale.Fit,
                colorFilter = colorFilter,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .graphicsLayer {
                        // A graphicsLayer rotates around the layer's centre by default, so the
                        // quarter turn and the straighten angle turn the image in place.
                        rotationZ = rotation.toFloat() + straighten
                        // A negative scale mirrors that axis before the turn, as in cropPreviewBitmap.
                        scaleX = if (flipH) -1f else 1f
                        scaleY = if (flipV) -1f else 1f
                    }
            )
        }
        // While cropping, this bar replaces the sliders, so save and close are not reachable until
        // crop mode ends.
        if (cropMode) Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xF2141414))
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // This resets only the draft to the full frame; the applied cropRect stays as it
                // was until apply is pressed.
                TextButton(onClick = { cropDraft = Rect(0f, 0f, 1f, 1f) }) {
                    Text(stringResource(Res.string.editor_reset_crop))
                }
                // Cancel throws the draft away; the next entry into crop mode reloads the draft
                // from cropRect.
                TextButton(onClick = {
                    cropMode = false
                }) { Text(stringResource(Res.string.editor_cancel)) }
                // Apply commits the draft exactly as it is, so a full-frame draft also becomes a
                // set cropRect.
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
            // This local helper lays out a label, a slider that takes the remaining width, and the
            // formatted value in one row.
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
                // Taking the value modulo 360 keeps rotation at 0, 90, 180 or 270; from 270 the
                // next tap gives 0.
                IconButton(onClick = { rotation = (rotation + 90) % 360 }) { Text(stringResource(Res.string.editor_rotate)) }
                IconButton(onClick = { flipH = !flipH }) {
                    // The label switches to MpdGoldLt while that mirroring is on.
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
                    // The crop label is highlighted whenever an applied crop exists.
                    Text(stringResource(Res.string.editor_crop), color = if (cropRect != null) MpdGoldLt else Color.White)
                }
            }
            // Tapping this notice sets cropRect to null at once; the draft is only refreshed when
            // crop mode is entered again.
            if (cropRect != null) Text(
                stringResource(Res.string.editor_crop_active),
                color = MpdGoldLt,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable { cropRect = null }
                    .padding(vertical = 2.dp)
            )
            // The shown value is rounded to a whole number, so 12.6 appears as 13; the state
            // itself keeps the unrounded float.
            slider(stringResource(Res.string.editor_brightness), brightness, -100f..100f, brightness.roundToInt().toString()) { brightness = it }
            slider(stringResource(Res.string.editor_contrast), contrast, -100f..100f, contrast.roundToInt().toString()) { contrast = it }
            slider(stringResource(Res.string.editor_saturation), saturation, -100f..100f, saturation.roundToInt().toString()) { saturation = it }
            // This hint appears only for local photos, and the reset button further down is hidden
            // for them.
            if (photo.isLocal) {
                Text(
                    stringResource(Res.string.editor_local_hint), color = MpdGoldLt, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
                )
            }
            // The angle is shown with one decimal and a degree sign, for example 2.0°; the decimal
            // separator follows the default locale.
            slider(stringResource(Res.string.editor_straighten), straighten, -45f..45f, "%.1f\u00b0".format(straighten)) { straighten = it }
            // The status line appears only while status is non-null, in the colour stored with the
            // text.
            status?.let { (txt, col) ->
                Text(txt, color = col, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The reset button is shown only for photos that are not local, and it is disabled
                // while a save is running.
                if (!photo.isLocal) TextButton(
                    onClick = { resetConfirm = true },
                    enabled = !busy
                ) { Text(stringResource(Res.string.editor_reset)) }
                Spacer(Modifier.weight(1f))
                // Close is disabled while busy, so the overlay cannot be dismissed this way in the
                // middle of a save.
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
                    // onClose runs only after resetPhotoToOriginal returns; the dialog closes and
                    // busy is set before that happens.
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

/**
 * Each read and write pair gets or sets the value of the MutableState it is given, so the helpers
 * below can take state as parameters rather than delegated locals.
 */
private fun readResetConfirm(resetConfirm: MutableState<Boolean>): Boolean = resetConfirm.value
private fun writeResetConfirm(resetConfirm: MutableState<Boolean>, value: Boolean) { resetConfirm.value = value }
private fun readRotation(rotation: MutableState<Int>): Int = rotation.value
private fun writeRotation(rotation: MutableState<Int>, value: Int) { rotation.value = value }
private fun readFlipH(flipH: MutableState<Boolean>): Boolean = flipH.value
private fun writeFlipH(flipH: MutableState<Boolean>, value: Boolean) { flipH.value = value }
private fun readFlipV(flipV: MutableState<Boolean>): Boolean = flipV.value
private fun writeFlipV(flipV: MutableState<Boolean>, value: Boolean) { flipV.value = value }
private fun readStraighten(straighten: MutableState<Float>): Float = straighten.value
private fun writeStraighten(straighten: MutableState<Float>, value: Float) { straighten.value = value }
private fun readBrightness(brightness: MutableState<Float>): Float = brightness.value
private fun writeBrightness(brightness: MutableState<Float>, value: Float) { brightness.value = value }
private fun readContrast(contrast: MutableState<Float>): Float = contrast.value
private fun writeContrast(contrast: MutableState<Float>, value: Float) { contrast.value = value }
private fun readSaturation(saturation: MutableState<Float>): Float = saturation.value
private fun writeSaturation(saturation: MutableState<Float>, value: Float) { saturation.value = value }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readStatus(status: MutableState<Pair<String, Color>>): Pair<String, Color> = status.value
private fun writeStatus(status: MutableState<Pair<String, Color>>, value: Pair<String, Color>) { status.value = value }
private fun readCropMode(cropMode: MutableState<Boolean>): Boolean = cropMode.value
private fun writeCropMode(cropMode: MutableState<Boolean>, value: Boolean) { cropMode.value = value }
private fun readCropRect(cropRect: MutableState<Rect?>): Rect? = cropRect.value
private fun writeCropRect(cropRect: MutableState<Rect?>, value: Rect?) { cropRect.value = value }
private fun readCropDraft(cropDraft: MutableState<Rect?>): Rect? = cropDraft.value
private fun writeCropDraft(cropDraft: MutableState<Rect?>, value: Rect?) { cropDraft.value = value }
private fun readSrcBitmap(srcBitmap: MutableState<ImageBitmap?>): ImageBitmap? = srcBitmap.value
private fun writeSrcBitmap(srcBitmap: MutableState<ImageBitmap?>, value: ImageBitmap?) { srcBitmap.value = value }
private fun readCropError(cropError: MutableState<String?>): String? = cropError.value
private fun writeCropError(cropError: MutableState<String?>, value: String?) { cropError.value = value }

// Shows the message in red in the status line and clears the busy flag.
private fun onSaveResult(
    statusDelegate: MutableState<Pair<String, Color>>,
    busyDelegate: MutableState<Boolean>,
    msg: String,
) {
    // The message is always shown in MpdRed, whatever it says, and busy is cleared in the same
    // step.
    writeStatus(statusDelegate, msg to MpdRed)
    writeBusy(busyDelegate, false)
}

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
    // This folds any angle into 0..359, including negative ones: -90 gives ((-90 % 360) + 360) %
    // 360 = 270, and 450 gives 90.
    val rot = ((rotation.value % 360) + 360) % 360
    // The slider values are rounded to integers while straighten stays a float. The crop is turned
    // from edges into origin plus size, so Rect(0.1, 0.2, 0.9, 0.7) becomes CropBox(0.1, 0.2, 0.8,
    // 0.5).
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
    // When the params report no change, a muted notice shows for 1200 ms and the editor then
    // closes, without setting busy or contacting either save path.
    if (params.isNoOp()) {
        status.value = Texte.t(Res.string.editor_no_changes) to cMuted
        scope.launch { delay(1200); onClose() }
        return
    }
    // Busy is set only after the no-op check, so the early return above never leaves the controls
    // disabled.
    busy.value = true; status.value = Texte.t(Res.string.status_saving) to cMuted

    if (photo.isLocal) {
        // On the local path the callback decides the result: a blank message counts as success and
        // shows in green, any other message in red, and busy is cleared there. This function
        // returns right after handing the work over.
        dienste.bearbeiteLokal(vm, photo, params) { msg ->
            status.value = msg to (if (msg.isBlank()) MpdGreen else MpdRed)
            busy.value = false
        }
        return
    }

    scope.launch {
        try {
            // On the server path the photo is addressed by baseUrl, space, album and file, and the
            // call returns a nullable backup value.
            val backup = vm.api.editPhoto(
                vm.baseUrl, photo.space, photo.album,
                photo.file, params)
            vm.bumpEditVersion(photo.file)
            // A non-null backup is passed into the status_saved_backup text; otherwise the plain
            // saved text is used.
            status.value = (if (backup != null) Texte.t(Res.string.status_saved_backup, backup) else Texte.t(Res.string.status_saved)) to MpdGreen
            // The green status stays visible for 900 ms before the overlay closes.
            delay(900); onClose()
        } catch (e: Exception) {
            // A failure shows the exception's message, or the generic save-error text, and the
            // overlay stays open. The finally block clears busy on both paths.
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
    // This applies the same transform as the inline graphicsLayer in the overlay: the Int rotation
    // and the Float straighten are added, and a negative scale mirrors that axis.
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
    // Any edge more than 0.001 inside the frame counts as a crop. A draft of (0.0005, 0, 1, 1)
    // still sets cropRect to null, while (0.002, 0, 1, 1) is kept.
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

// Crop icon, highlighted while a crop rectangle is set.
@Composable
private fun CropIcon(
    cropRect: Rect?
) {
    // The crop icon is tinted MpdBlue only while a crop rectangle is set.
    Icon(
        MpdIcons.crop,
        contentDescription = stringResource(Res.string.editor_crop),
        modifier = Modifier.size(22.dp),
        tint = if (cropRect != null) MpdBlue else MpdText
    )
}

/**
 * The fixed label width of 92 dp and value width of 46 dp give every slider the same track width,
 * so stacked rows line up.
 */
@Composable
private fun EditorSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    display: String,
    onChange: (Float) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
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
    // Doubling, rounding and halving gives half-degree steps: 3.3 becomes 6.6, then 7, then 3.5,
    // and 3.2 becomes 6.4, then 6, then 3.0.
    straighten.value = (value * 2).roundToInt() / 2f
}

@Composable
private fun ResetCancelButton(resetConfirm: MutableState<Boolean>) {
    // This only closes the confirmation dialog; no edit state changes.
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
    // With no applied crop, the draft starts as the full normalized frame (0,0)-(1,1).
    cropDraft.value = cropRect.value ?: Rect(left = 0f, top = 0f, right = 1f, bottom = 1f)
    cropMode.value = true
}
