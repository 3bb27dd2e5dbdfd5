package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Each read/write pair below wraps one MutableState. A write replaces the whole value and notifies
 * snapshot readers, so composables that read it recompose.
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
/**
 * Text and colour share one Pair, so a single write swaps both and readers never see a new message
 * with the old colour.
 */
private fun readStatus(status: MutableState<Pair<String, Color>>): Pair<String, Color> = status.value
private fun writeStatus(status: MutableState<Pair<String, Color>>, value: Pair<String, Color>) { status.value = value }
private fun readCropMode(cropMode: MutableState<Boolean>): Boolean = cropMode.value
private fun writeCropMode(cropMode: MutableState<Boolean>, value: Boolean) { cropMode.value = value }
/**
 * Both crop states accept null and store it as given, so every caller of the read helpers must
 * handle a null Rect.
 */
private fun readCropRect(cropRect: MutableState<Rect?>): Rect? = cropRect.value
private fun writeCropRect(cropRect: MutableState<Rect?>, value: Rect?) { cropRect.value = value }
private fun readCropDraft(cropDraft: MutableState<Rect?>): Rect? = cropDraft.value
private fun writeCropDraft(cropDraft: MutableState<Rect?>, value: Rect?) { cropDraft.value = value }
/**
 * May hold null; readers must check before drawing or cropping.
 */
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
    writeStatus(statusDelegate, msg to MpdRed)
    writeBusy(busyDelegate, false)
}
