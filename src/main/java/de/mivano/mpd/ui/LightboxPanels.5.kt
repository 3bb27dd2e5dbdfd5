package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.api.ExifData

@Composable
private fun EditFieldButton(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // Modifier order matters here. clip comes first, so the click ripple and the background are
    // both cut to the rounded corners. padding comes last, so the padded margin is part of the tap
    // target too.
    Column(modifier = modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).background(Color(0xFF1A2535)).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(label, color = MpdMuted, fontSize = 11.sp)
        Text(value, color = MpdText, fontSize = 15.sp)
    }
}


// State accessors for ExifPanel's remembered fields.
private fun readExif(exif: MutableState<ExifData?>): ExifData? {
    // Reading .value during composition subscribes the calling composable, so it recomposes when
    // the state changes.
    return exif.value
}

private fun writeExif(exif: MutableState<ExifData?>, data: ExifData?) {
    // Assigning .value schedules recomposition of every composable that read this state. Nothing
    // refreshes without going through the MutableState.
    exif.value = data
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, s: String?) {
    error.value = s
}

private fun readPull(pull: MutableState<Float>): Float {
    return pull.value
}

private fun writePull(pull: MutableState<Float>, f: Float) {
    pull.value = f
}


// State accessors for ExifEditGroup's remembered fields.
private fun readEditGroupDate(date: MutableState<String>): String {
    return date.value
}

private fun writeEditGroupDate(date: MutableState<String>, s: String) {
    date.value = s
}

private fun readEditGroupTime(time: MutableState<String>): String {
    return time.value
}

private fun writeEditGroupTime(time: MutableState<String>, s: String) {
    time.value = s
}

private fun readEditGroupStem(stem: MutableState<String>): String {
    return stem.value
}

private fun writeEditGroupStem(stem: MutableState<String>, s: String) {
    stem.value = s
}

private fun readEditGroupShowMap(showMap: MutableState<Boolean>): Boolean {
    return showMap.value
}

private fun writeEditGroupShowMap(showMap: MutableState<Boolean>, z: Boolean) {
    showMap.value = z
}

private fun readEditGroupPinLat(pinLat: MutableState<Double?>): Double? {
    return pinLat.value
}

private fun writeEditGroupPinLat(pinLat: MutableState<Double?>, d: Double?) {
    pinLat.value = d
}

private fun readEditGroupPinLon(pinLon: MutableState<Double?>): Double? {
    return pinLon.value
}

private fun writeEditGroupPinLon(pinLon: MutableState<Double?>, d: Double?) {
    pinLon.value = d
}

private fun readEditGroupAlt(alt: MutableState<String?>): String? {
    return alt.value
}

private fun writeEditGroupAlt(alt: MutableState<String?>, s: String?) {
    alt.value = s
}

private fun readEditGroupBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeEditGroupBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z
}

/**
 * The pair holds a status message and the colour it is shown in. Both are replaced together in one
 * write, so they never get out of step.
 */
private fun readEditGroupStatus(status: MutableState<Pair<String, Color>?>): kotlin.Pair<String, Color>? {
    return status.value
}

private fun writeEditGroupStatus(status: MutableState<Pair<String, Color>?>, pair: kotlin.Pair<String, Color>?) {
    status.value = pair
}

private fun readEditGroupRenameConfirm(renameConfirm: MutableState<Pair<String, Boolean>?>): kotlin.Pair<String, Boolean>? {
    return renameConfirm.value
}

private fun writeEditGroupRenameConfirm(renameConfirm: MutableState<Pair<String, Boolean>?>, pair: kotlin.Pair<String, Boolean>?) {
    renameConfirm.value = pair
}

private fun readEditGroupDatePickerOpen(datePickerOpen: MutableState<Boolean>): Boolean {
    return datePickerOpen.value
}

private fun writeEditGroupDatePickerOpen(datePickerOpen: MutableState<Boolean>, z: Boolean) {
    datePickerOpen.value = z
}
