/*
 * Provides the desktop versions of the photo viewer's UI pieces: a zoomable full-screen photo
 * page, small tile maps that show or pick EXIF coordinates, date and time dialogs, and two
 * composables with empty bodies. PhotoPage keeps zoom and pan state per photo. Its current scale
 * decides which image URL is loaded, and mitEditVersion adds the view model's edit version to the
 * cache keys. The map composables hold a KartenZustand across recompositions and hand it to
 * KachelKarte. The dialogs convert between ISO text and picker state.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.ui.karte.GeoPunkt
import de.mivano.mpd.ui.karte.KachelEbene
import de.mivano.mpd.ui.karte.KachelKarte
import de.mivano.mpd.ui.karte.KartenPin
import de.mivano.mpd.ui.karte.KartenZustand
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * This is the zoom level at which PhotoPage switches from xlUrl to originalUrl. A double tap zooms
 * to 2.5, so it always loads the original, and going back to 1 returns to the XL image.
 */
private const val ORIGINAL_AB = 1.6f

/** Eine Vollbild-Seite: Tippen ruft onTap auf, Doppeltipp wechselt
 *  zwischen 1× und 2,5×, im gezoomten Zustand wird per Ziehen
 *  verschoben. Ab 1,6× Zoom wird das Original geladen. */
@Composable
fun PhotoPage(vm: AppViewModel, photo: Photo, imageLoader: ImageLoader, pagerState: PagerState, onSwipeUp: () -> Unit, onTap: () -> Unit, onDismissDrag: (Float) -> Unit, onDismissDragEnd: (Float, Float) -> Unit) {
    // Both values are keyed on photo.file, so a page that shows another file starts again unzoomed
    // and centred.
    var scale by remember(photo.file) { mutableStateOf(1f) }
    var offset by remember(photo.file) { mutableStateOf(Offset.Zero) }

    // Zoom begrenzen; zurück auf 1× setzt auch die Verschiebung zurück
    fun setzeScale(neu: Float) {
        // Values are clamped to the range 1 to 8, so 10 becomes 8 and 0.5 becomes 1. The offset is
        // cleared only when the scale is exactly 1.
        scale = neu.coerceIn(1f, 8f)
        if (scale == 1f) offset = Offset.Zero
    }

    Box(modifier = Modifier.fillMaxSize()
        .pointerInput(photo.file) {
            // Any scale above 1 toggles back to 1; a scale of exactly 1 goes to 2.5.
            detectTapGestures(
                onDoubleTap = { setzeScale(if (scale > 1f) 1f else 2.5f) },
                onTap = { onTap() })
        }
        .pointerInput(photo.file, scale > 1f) {
            // The block is keyed on scale > 1f, so crossing that boundary restarts the detector.
            // This switches between panning and the vertical swipe handling.
            if (scale > 1f) {
                // Raw drag deltas in pixels are added without bounds and applied below as a
                // translation.
                detectDragGestures { _, drag -> offset += drag }
            } else {
                // Ungezoomt: senkrecht ziehen; nach unten schließt, nach oben öffnet das Info-Panel.
                val tempo = VelocityTracker()
                // The total resets at each drag start. A negative total means a net upward drag.
                // For example, 120 px down gives 120, which skips onSwipeUp, but onDismissDragEnd
                // still gets the total and the vertical velocity.
                var gesamt = 0f
                detectVerticalDragGestures(
                    onDragStart = { gesamt = 0f; tempo.resetTracking() },
                    onDragEnd = { if (gesamt < 0f) onSwipeUp(); onDismissDragEnd(gesamt, tempo.calculateVelocity().y) },
                ) { change, dy -> tempo.addPointerInputChange(change); gesamt += dy; onDismissDrag(dy) }
            }
        }, contentAlignment = Alignment.Center) {
        // The request is rebuilt when the scale changes. For example, 2.5 selects the original and
        // 1.0 selects the XL image.
        val url = if (scale >= ORIGINAL_AB) photo.originalUrl else photo.xlUrl
        AsyncImage(
            model = ImageRequest.Builder(LocalPlatformContext.current).data(url).mitEditVersion(vm, photo, url).build(),
            contentDescription = photo.file, imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Scaling and translation are applied in the graphics layer only, so the layout
                // size stays full-screen.
                scaleX = scale; scaleY = scale
                translationX = offset.x; translationY = offset.y
            },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Nach einer Bearbeitung (vm.editVersions) gilt für [url] ein neuer Cache-Schlüssel, damit das neue Bild kommt. */
internal fun ImageRequest.Builder.mitEditVersion(vm: AppViewModel, photo: Photo, url: String) = apply {
    // If no version is recorded, the default keys stay. With version 3, both keys become the URL
    // followed by "#3", so the cached image from before the edit is not reused.
    vm.editVersions[photo.file]?.let { memoryCacheKey("$url#$it").diskCacheKey("$url#$it") }
}

/** Auf dem Desktop gibt es nichts auszublenden. */
@Composable
fun SystemleistenAusblenden() {
}

/**
 * Builds an OpenStreetMap link with a marker at the coordinates, centred at zoom 14.
 */
fun kartenLink(lat: Double, lon: Double): String =
    "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=14/$lat/$lon"

@Composable
fun ExifMiniMap(lat: Double, lon: Double, modifier: Modifier) {
    // The state is recreated only when the coordinates change, and it opens at zoom 13 with a
    // single pin on the photo's location.
    val zustand = remember(lat, lon) { KartenZustand(lat, lon, 13) }
    KachelKarte(
        zustand, KachelEbene.STANDARD, modifier.clip(RoundedCornerShape(8.dp)), false,
        listOf(KartenPin(lat, lon, null, radiusDp = 8f)),
    )
}

@Composable
fun ExifPickMap(lat: Double?, lon: Double?, center: Pair<Double, Double>?, onPick: (Double, Double) -> Unit, modifier: Modifier) {
    // This is remembered without keys. Without a latitude, the map opens at 51/10 and zoom 5;
    // otherwise it opens at zoom 13. Later changes to lat or lon move only the pin, not the view.
    val zustand = remember { KartenZustand(lat ?: 51.0, lon ?: 10.0, if (lat != null) 13 else 5) }
    var letztesZentrum by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Ein neues Zentrum nur einmal übernehmen, danach darf der Nutzer frei verschieben
    if (center != null && center != letztesZentrum) {
        // The centres are compared by Pair equality, so passing the same centre again does
        // nothing. A different centre moves the map once, at zoom 10.
        letztesZentrum = center
        zustand.setze(center.first, center.second, 10)
    }
    // A pin appears only when both coordinates are present. A tap passes the tapped point's
    // latitude and longitude to onPick.
    KachelKarte(
        zustand, KachelEbene.STANDARD, modifier.clip(RoundedCornerShape(8.dp)), true,
        if (lat != null && lon != null) listOf(KartenPin(lat, lon, null, radiusDp = 8f)) else emptyList(),
        onTap = { ort: GeoPunkt -> onPick(ort.lat, ort.lon) },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatumWaehlen(initial: String, onDismiss: () -> Unit, onPicked: (String) -> Unit) {
    // The text is parsed as an ISO date. If parsing fails or the text is empty, the result is null
    // and the picker opens with no date selected. Midnight UTC matches the UTC-based millis that
    // the picker uses.
    val start = runCatching { LocalDate.parse(initial) }.getOrNull()
        ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    val state = rememberDatePickerState(initialSelectedDateMillis = start)
    // Pressing OK with no date selected acts like dismissing. A selected date is converted back at
    // UTC, so the day does not shift, and is returned as ISO text.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val ms = state.selectedDateMillis
                if (ms != null) onPicked(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString())
                else onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    ) {
        DatePicker(state)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZeitWaehlen(initial: String, onDismiss: () -> Unit, onPicked: (String) -> Unit) {
    // "14:30" gives hour 14 and minute 30. If a piece is missing, the default is 12:00. The third
    // argument turns on the 24-hour picker.
    val parts = initial.split(":").mapNotNull { it.toIntOrNull() }
    val state = rememberTimePickerState(parts.getOrNull(0) ?: 12, parts.getOrNull(1) ?: 0, true)
    // The result is zero-padded, so hour 9 and minute 5 become "09:05".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPicked("%02d:%02d".format(state.hour, state.minute)) }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        text = { TimePicker(state) },
    )
}

/** Auf dem Desktop leer. */
@Composable
fun LokalesSchreiben(vm: AppViewModel, onClose: () -> Unit) {
}
