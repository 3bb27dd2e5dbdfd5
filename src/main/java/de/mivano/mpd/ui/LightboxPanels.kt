/*
 * Shows a photo's metadata in a lightbox panel and, for server-side JPEG files when not read-only,
 * lets the user change date, time, GPS pin, altitude and file name. ExifPanel loads the EXIF data
 * once per file, from the device on the IO dispatcher for local photos or through vm.api
 * otherwise. It then renders fixed rows plus a spinner, an error, or the grouped details from
 * ExifGroups followed by the editor ExifEditGroup. The panel calls onDismiss after a downward pull
 * at the top of its scroll, a drag on its grip, or a rightward swipe in the sideways layout. Edits
 * run in coroutines on a remembered scope, where a busy flag disables the action buttons and a
 * status line reports progress or failure. The private functions after the composables read and
 * write MutableState holders and wrap the search, pick, save and rename steps the same way.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ExifData
import de.mivano.mpd.api.Photo
import de.mivano.mpd.api.Resolution
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.exif_album
import de.mivano.mpd.shared.res.exif_err_unreadable
import de.mivano.mpd.shared.res.exif_file
import de.mivano.mpd.shared.res.exif_load_failed
import de.mivano.mpd.shared.res.exif_no_album
import de.mivano.mpd.shared.res.exif_only_device
import de.mivano.mpd.shared.res.exif_resolution
import de.mivano.mpd.state.Texte
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import de.mivano.mpd.shared.res.exif_locked_module
import androidx.compose.ui.platform.LocalUriHandler
import de.mivano.mpd.shared.res.exif_altitude
import de.mivano.mpd.shared.res.exif_altitude_value
import de.mivano.mpd.shared.res.exif_aperture
import de.mivano.mpd.shared.res.exif_camera
import de.mivano.mpd.shared.res.exif_capture
import de.mivano.mpd.shared.res.exif_coords
import de.mivano.mpd.shared.res.exif_date
import de.mivano.mpd.shared.res.exif_dayroute
import de.mivano.mpd.shared.res.exif_description
import de.mivano.mpd.shared.res.exif_focal
import de.mivano.mpd.shared.res.exif_iso
import de.mivano.mpd.shared.res.exif_lens
import de.mivano.mpd.shared.res.exif_location
import de.mivano.mpd.shared.res.exif_model
import de.mivano.mpd.shared.res.exif_shutter
import de.mivano.mpd.shared.res.exif_time
import de.mivano.mpd.shared.res.exif_time_value
import de.mivano.mpd.shared.res.exif_where
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import de.mivano.mpd.shared.res.exif_edit
import de.mivano.mpd.shared.res.exif_filename
import de.mivano.mpd.shared.res.exif_gps
import de.mivano.mpd.shared.res.exif_pin_none
import de.mivano.mpd.shared.res.exif_pin_set
import de.mivano.mpd.shared.res.exif_place_search
import de.mivano.mpd.shared.res.refrename_msg
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import de.mivano.mpd.shared.res.exif_map_close
import de.mivano.mpd.shared.res.exif_map_open
import de.mivano.mpd.shared.res.exif_place_not_found
import de.mivano.mpd.shared.res.exif_search
import de.mivano.mpd.shared.res.exif_search_failed
import de.mivano.mpd.util.Nominatim
import de.mivano.mpd.util.geocodePlace
import kotlinx.coroutines.CoroutineScope
import de.mivano.mpd.shared.res.exif_filename_current
import de.mivano.mpd.shared.res.exif_iso_suggestion
import de.mivano.mpd.shared.res.rename_arrow
import de.mivano.mpd.shared.res.rename_collision
import de.mivano.mpd.shared.res.status_renaming
import de.mivano.mpd.shared.res.status_saving

/**
 * Panel body. It holds the loaded ExifData or an error message per file, plus a pull distance for
 * the pull-to-dismiss gesture. sideways switches between a bottom sheet with a top grip and
 * rounded top corners, and a side panel with a left grip, status bar and cutout insets, and a
 * horizontal swipe to close. readOnly only gates the editor; the detail rows are always shown.
 */
@Composable
fun ExifPanel(
    vm: AppViewModel,
    photo: Photo,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    sideways: Boolean = false,
) {
    // Pixel density factor used to turn the dp thresholds below into pixels of drag distance. For
    // example, 80 dp at density 3.0 is 240 px.
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    // Keyed on the file name, so switching photos resets this to null and the spinner shows
    // instead of the previous photo's data.
    var exif by remember(photo.file) { mutableStateOf<ExifData?>(null) }
    // Also keyed on the file name, so an error from the previous photo does not stick to the next
    // one.
    var error by remember(photo.file) { mutableStateOf<String?>(null) }
    // Accumulated downward overscroll in pixels. It is not keyed, and it is reset by a dismiss or
    // by the end of a fling.
    var pull by remember { mutableStateOf(0f) }

    // Restarts, and cancels any load still running, whenever the file name changes. Exactly one of
    // exif or error is set when the load finishes.
    LaunchedEffect(photo.file) {
        if (photo.isLocal) {
            // Device files are read off the main thread. A null result means the file could not be
            // read at all, while a result carrying error means it was read but the data was
            // reported as bad.
            val local = withContext(Dispatchers.IO) { loadLocalExif(vm, photo) }
            when {
                // Texte.t resolves the string resource outside composition, because this runs
                // inside the effect's coroutine.
                local == null -> error = Texte.t(Res.string.exif_err_unreadable)
                local.error != null -> error = local.error
                else -> exif = local
            }
        } else {
            // Any exception from the remote call becomes the error text through its message. A
            // successful result is shown even if its own error field is set, because ExifGroups
            // handles that case.
            runCatching { vm.api.exif(vm.baseUrl, photo.space, photo.album, photo.file) }
                .onSuccess { exif = it }
                .onFailure { error = it.message }
        }
    }

    // Pull down at the top of the content behaves like swiping the panel away.
    val scroll = androidx.compose.foundation.rememberScrollState()
    // Remembered without keys, so one connection object lives for the whole panel and reads scroll
    // and pull through the captured state.
    val pullConnection = remember {
        object : NestedScrollConnection {
            /**
             * Receives only the scroll delta the inner verticalScroll did not use. available.y > 0
             * with scroll.value == 0 means the user is dragging down while already at the top.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y > 0f && scroll.value == 0) {
                    pull += available.y
                    // Threshold of 80 dp. At density 2.0, for example, the leftover deltas must
                    // sum to more than 160 px before the panel is dismissed.
                    if (pull > 80f * density) {
                        pull = 0f
                        onDismiss()
                    }
                }
                // Nothing is consumed, so parents in the nested-scroll chain still see the same
                // leftover.
                return Offset.Zero
            }

            /**
             * Runs at the end of each gesture that ends in a fling, so a short pull in one gesture
             * does not add to the next.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                pull = 0f
                return Velocity.Zero
            }
        }
    }

    // Only the top corners are rounded, matching a sheet that rises from the bottom edge.
    val shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    Box(
        modifier = modifier
            .then(
                if (sideways) {
                    // The side panel is not clipped. Instead it keeps its content clear of the
                    // status bar and the display cutout.
                    Modifier.statusBarsPadding().displayCutoutPadding()
                } else {
                    Modifier.clip(shape)
                },
            )
            .background(Color(0xFF141414))
            .navigationBarsPadding()
            .then(
                if (sideways) {
                    // A right swipe closes the panel.
                    Modifier.pointerInput(Unit) {
                        // Rightward drag distance in pixels for the current gesture. It is zeroed
                        // at drag start, and any step that is not to the right sets it back to 0,
                        // so only a continuous rightward stroke of more than 80 dp dismisses.
                        var dx = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { dx = 0f },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                dx = if (amount > 0f) dx + amount else 0f
                                if (dx > 80f * density) {
                                    // Spent for the rest of this drag, so it fires once.
                                    dx = Float.NEGATIVE_INFINITY
                                    onDismiss()
                                }
                            },
                        )
                    }
                } else {
                    // Portrait mode adds no swipe here. Its dismiss gestures are the top grip and
                    // the pull connection.
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // nestedScroll is placed before verticalScroll, which makes pullConnection a parent of the
        // scrollable so it receives onPostScroll with the unconsumed deltas.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(pullConnection)
                .verticalScroll(scroll)
                // Landscape: the grip lives at the left edge, so the text needs room for it.
                .padding(start = if (sideways) 34.dp else 20.dp, end = 20.dp),
        ) {
            // Portrait keeps the grip at the top; in landscape the grip sits at the left edge.
            if (!sideways) {
                // Top grip area with vertical padding, giving a larger touch target than the 5 dp
                // bar inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 14.dp)
                        .pointerInput(sideways) {
                            // This block only runs when sideways is false, so away is the drag's y
                            // component and downward movement accumulates. A move upward resets
                            // the count, and more than 60 dp downward dismisses.
                            var dy = 0f
                            detectDragGestures(
                                onDragStart = { dy = 0f },
                                onDrag = { change, drag ->
                                    change.consume()
                                    val away = if (sideways) drag.x else drag.y
                                    dy = if (away > 0f) dy + away else 0f
                                    if (dy > 60f * density) {
                                        // Spent for the rest of this drag, see the horizontal branch above.
                                        dy = Float.NEGATIVE_INFINITY
                                        onDismiss()
                                    }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The visible grip bar, 44 by 5 dp, drawn in the muted color.
                    Box(
                        modifier = Modifier.width(44.dp).height(5.dp)
                            .clip(RoundedCornerShape(3.dp)).background(MpdMuted),
                    )
                }
            }
            // The file name as title, repeated as the first row below.
            Text(photo.file, color = MpdText, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            ExifRow(stringResource(Res.string.exif_file), photo.file)
            // Device photos, referenced photos and all other photos each get a different album
            // text. Only referenced photos show photo.album itself.
            val albumText = when {
                photo.isLocal -> stringResource(Res.string.exif_only_device)
                // A referenced photo names its folder.
                photo.referenced -> photo.album
                else -> stringResource(Res.string.exif_no_album)
            }
            // The album row is shown in every state, before loading finishes.
            ExifRow(stringResource(Res.string.exif_album), albumText)
            // Dimensions are shown when known.
            photo.resolution?.takeIf { it.width > 0 }?.let { r: Resolution ->
                ExifRow(stringResource(Res.string.exif_resolution), "${r.width} × ${r.height}")
            }
            // Copied into local vals because delegated state properties cannot be smart-cast to
            // non-null in the when branches below.
            val err = error
            val data = exif
            when {
                // An error wins over any data. The message is inserted into the localized
                // exif_load_failed text.
                err != null -> Text(stringResource(Res.string.exif_load_failed, err), color = MpdRed, fontSize = 14.sp)
                // Neither error nor data yet, so the load is still running. An 80 dp box keeps the
                // layout from jumping when the data arrives.
                data == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(26.dp))
                }
                else -> {
                    // Read-only detail groups come first. The editor follows only when the data
                    // loaded.
                    ExifGroups(vm, data)
                    // Editing is for files the server owns; device photos have no server to write to.
                    if (!readOnly && !photo.isLocal &&
                        Regex(""".*\.jpe?g$""").matches(photo.file.lowercase())
                    ) {
                        // Shown when the panel is not read-only, the photo is not local, and the
                        // lowercased name ends in .jpg or .jpeg. For example, IMG.JPEG qualifies
                        // and IMG.png does not. onDismiss becomes the editor's onDone, so a
                        // successful save or rename closes the panel.
                        ExifEditGroup(vm, photo, data, onDismiss)
                    }
                }
            }
            // Bottom space so the last row is not flush with the panel edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
        // In landscape the grip sits at the left edge and takes the swipe to close.
        if (sideways) {
            // Drawn over the Column at the vertical centre of the left edge. The Column's 34 dp
            // start padding leaves room for this 9 dp + 5 dp + 9 dp grip.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .height(140.dp)
                    .padding(horizontal = 9.dp)
                    .pointerInput(Unit) {
                        // Same accumulation as the portrait grip, but on the x axis. A move to the
                        // left resets the count, and more than 60 dp to the right dismisses.
                        var dx = 0f
                        detectDragGestures(
                            onDragStart = { dx = 0f },
                            onDrag = { change, drag ->
                                change.consume()
                                dx = if (drag.x > 0f) dx + drag.x else 0f
                                if (dx > 60f * density) {
                                    // Spent for the rest of this drag, see the horizontal branch above.
                                    dx = Float.NEGATIVE_INFINITY
                                    onDismiss()
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Vertical grip bar, the portrait bar turned by 90 degrees.
                Box(
                    modifier = Modifier.width(5.dp).height(44.dp)
                        .clip(RoundedCornerShape(3.dp)).background(MpdMuted),
                )
            }
        }
    }
}

/**
 * Section heading with an 18 dp icon in the accent blue. The 18 dp top padding separates
 * consecutive groups.
 */
@Composable
private fun ExifGroupHeader(icon: ImageVector, label: String) {
    Row(
        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MpdBlue, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = MpdText, fontSize = 15.sp)
    }
}

/**
 * One label and value line. The label has a fixed 120 dp width so the values of all rows line up
 * in one column. When onClick is given, the whole row becomes clickable and the value turns blue.
 * locked adds a small lock icon after the value but does not disable the click.
 */
@Composable
private fun ExifRow(label: String, value: String, locked: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = MpdMuted,
            fontSize = 14.sp,
            modifier = Modifier.width(120.dp)
        )
        Text(
            value,
            color = if (onClick != null) MpdBlue else MpdText, // blue only for clickable values
            fontSize = 14.sp,
        )
        // The lock's content description comes from exif_locked_module, so screen readers announce
        // it.
        if (locked) {
            Icon(MpdIcons.lockClosed, stringResource(Res.string.exif_locked_module), tint = MpdMuted,
                modifier = Modifier.padding(start = 8.dp).size(14.dp))
        }
    }
}

// Grouped EXIF details: capture date, camera, lens, settings, location and description.
@Composable
private fun ExifGroups(vm: AppViewModel, exif: ExifData) {
    // Read once during composition, because the coordinates row's click lambda runs outside
    // composition and cannot read the CompositionLocal there.
    val uriHandler = LocalUriHandler.current

    // error takes effect alone
    exif.error?.let {
        // When the data carries an error, only this muted text is shown and none of the groups
        // below are composed.
        Text(it, color = MpdMuted, fontSize = 14.sp)
        return
    }

    // Expects the EXIF form YYYY:MM:DD HH:MM at the start of the value, where anything after the
    // minutes, such as seconds, is ignored. Values in another form are shown raw under the date
    // label.
    exif.datetime?.let { raw ->
        val m = Regex("^(\\d{4}):(\\d{2}):(\\d{2}) (\\d{2}):(\\d{2})").find(raw)
        // The capture header is shown whenever a datetime value exists, parsed or not.
        ExifGroupHeader(MpdIcons.calendar, stringResource(Res.string.exif_capture))
        if (m != null) {
            // The five captured groups are year, month, day, hour and minute, all still strings
            // with their leading zeros.
            val (y, mo, d, h, min) = m.destructured
            // Formats the date in the device locale's medium style. If the digits do not form a
            // real date, such as month 13, LocalDate.of throws and the fallback shows
            // day.month.year as plain digits.
            val datum = runCatching {
                java.time.LocalDate.of(y.toInt(), mo.toInt(), d.toInt())
                    .format(java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM))
            }.getOrElse { "$d.$mo.$y" }
            // ISO-style day key YYYY-MM-DD handed to vm.openTrailsAt when the "where" row is
            // tapped.
            val dayKey = "$y-$mo-$d"
            ExifRow(stringResource(Res.string.exif_date), datum, false, null)
            // Hour and minute are inserted into the exif_time_value template, for example 14:30.
            ExifRow(stringResource(Res.string.exif_time),
                stringResource(Res.string.exif_time_value, "$h:$min"), false, null)
            // Jump into the trail day.
            ExifRow(stringResource(Res.string.exif_where), stringResource(Res.string.exif_dayroute),
                locked = !vm.moduleAllowed("trails"),
                onClick = remember(vm, y, mo, d) { { vm.openTrailsAt(dayKey) } })
        } else {
            // Unparsed datetime text is shown as it is.
            ExifRow(stringResource(Res.string.exif_date), raw, false, null)
        }
    }

    // The camera group appears if any one of camera, lens or settings is present. Each row inside
    // it appears only for its own non-null value.
    val cam = exif.camera
    if (cam != null || exif.lens != null || exif.settings != null) {
        ExifGroupHeader(MpdIcons.camera, stringResource(Res.string.exif_camera))
        // Make and model joined with a space, skipping whichever is null. For example, a make with
        // no model shows the make alone.
        cam?.let { ExifRow(stringResource(Res.string.exif_model), listOfNotNull(it.make, it.model).joinToString(" "), false, null) }
        exif.lens?.let { ExifRow(stringResource(Res.string.exif_lens), it, false, null) }
        exif.settings?.let { s ->
            s.focalLength?.let { ExifRow(stringResource(Res.string.exif_focal), it, false, null) }
            s.aperture?.let { ExifRow(stringResource(Res.string.exif_aperture), it, false, null) }
            // Normalizes a trailing unit, so both 1/250s and 1/250 are shown as 1/250 s.
            s.shutterSpeed?.let { ExifRow(stringResource(Res.string.exif_shutter), it.removeSuffix("s").trim() + " s", false, null) }
            // ISO is a number in the data and is turned into text for the row.
            s.iso?.let { ExifRow(stringResource(Res.string.exif_iso), it.toString(), false, null) }
        }
    }

    // The location group needs both latitude and longitude. With only one of them, nothing is
    // shown, including the altitude.
    exif.gps?.let { gps ->
        if (gps.lat != null && gps.lon != null) {
            ExifGroupHeader(MpdIcons.pin, stringResource(Res.string.exif_location))
            // Copied into local vals so the map, the formatted text and the click lambda all use
            // non-null Doubles.
            val lat = gps.lat
            val lon = gps.lon
            // Fixed 170 dp height for the small map of the photo's position.
            ExifMiniMap(lat, lon, Modifier.fillMaxWidth().height(170.dp))
            // Five decimals, about one metre of precision. Tapping opens kartenLink for the
            // coordinates, and runCatching swallows any failure, for example when no app can
            // handle the URI.
            ExifRow(stringResource(Res.string.exif_coords), "%.5f, %.5f".format(lat, lon), false,
                remember(uriHandler, gps) { { runCatching { uriHandler.openUri(kartenLink(lat, lon)) } } })
            // Altitude is inserted into the exif_altitude_value template after toString.
            gps.altitude?.let { ExifRow(stringResource(Res.string.exif_altitude),
                stringResource(Res.string.exif_altitude_value, it.toString()), false, null) }
        }
    }

    // The description is shown as free text with a taller line height, not as a label-value row.
    exif.description?.let { d ->
        ExifGroupHeader(MpdIcons.chat, stringResource(Res.string.exif_description))
        Text(d, color = MpdText, fontSize = 14.sp, lineHeight = 22.sp)
    }
}

/** A character typed into a text field of the panel stays in it: the lightbox's shortcut keys (I) don't see it. */
private val tippenBleibtImFeld = Modifier.onKeyEvent { ev ->
    ev.type == KeyEventType.KeyDown && ev.utf16CodePoint.let { it in 1..0xFFFE && !Character.isISOControl(it) }
}

/** EXIF-Settings — Datum/Uhrzeit (Picker), GPS (Pin-Karte), Alt, Umbenennen. */
@Composable
private fun ExifEditGroup(vm: AppViewModel, photo: Photo, exif: ExifData, onDone: () -> Unit) {
    // Scope tied to this composable. Coroutines launched from the buttons are cancelled when the
    // editor leaves composition.
    val scope = rememberCoroutineScope()
    // Colors kept in locals that the click and coroutine lambdas below use for the status line.
    val cMuted = MpdMuted
    val cGoldLt = MpdGoldLt
    // No dot means the whole name is the stem and the extension defaults to jpg. For example,
    // IMG_0042.JPG gives stem IMG_0042 and extension JPG, while scan gives scan and jpg.
    val currentStem = photo.file.substringBeforeLast('.')
    val ext = photo.file.substringAfterLast('.', "jpg")
    // Vorbelegung aus dem EXIF-Datum.
    val m = exif.datetime?.let {
        // Unlike ExifGroups, this pattern needs seconds. Without them m is null, so date and time
        // start empty and there is no name suggestion.
        Regex("""^(\d{4}):(\d{2}):(\d{2}) (\d{2}):(\d{2}):(\d{2})""").find(it)
    }
    // Pre-filled as YYYY-MM-DD from the EXIF date, or empty. Keyed on the file name, so switching
    // photos resets it.
    var date by remember(photo.file) {
        mutableStateOf(m?.let { "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}" } ?: "")
    }
    // Pre-filled as HH:MM, with the seconds dropped, or empty.
    var time by remember(photo.file) {
        mutableStateOf(m?.let { "${it.groupValues[4]}:${it.groupValues[5]}" } ?: "")
    }
    // Namensvorschlag im Format YYYY-MM-DD_HH-MM-SS.
    val exifIso = m?.let {
        "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}_${it.groupValues[4]}-${it.groupValues[5]}-${it.groupValues[6]}"
    }
    // Zielname: EXIF-Datum übernehmen, aber nur wenn er sich vom aktuellen Namen unterscheidet.
    var stem by remember(photo.file) { mutableStateOf(exifIso?.takeIf { it != currentStem } ?: currentStem) }
    // The map editor starts closed for each file.
    var showMap by remember(photo.file) { mutableStateOf(false) }
    // The pin starts at the EXIF position and may be null when the photo has no GPS data.
    var pinLat by remember(photo.file) { mutableStateOf(exif.gps?.lat) }
    var pinLon by remember(photo.file) { mutableStateOf(exif.gps?.lon) }
    var alt by remember(photo.file) { mutableStateOf(exif.gps?.altitude?.toString() ?: "") }
    // busy, status and renameConfirm are not keyed on the file name, unlike the fields above.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<Pair<String, Color>?>(null) }
    // Result of checkRename: the final file name and whether that name is already taken. Non-null
    // means the confirmation dialog is showing.
    var renameConfirm by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Datum- und Zeit-Picker als Dialoge.
    var dateDialogOpen by remember { mutableStateOf(false) }
    // Each picker dialog is composed only while its flag is true. Both close themselves by
    // clearing the flag on pick or dismiss.
    var timeDialogOpen by remember { mutableStateOf(false) }
    // Picking a date also rebuilds the target name when a time exists. For example, time 14:30
    // gives YYYY-MM-DD_14-30 with no seconds.
    if (dateDialogOpen) {
        DatumWaehlen(
            initial = date,
            onDismiss = { dateDialogOpen = false },
            onPicked = {
                date = it
                // Neues Datum → Zieldateiname zieht mit.
                if (time.isNotEmpty()) stem = "${date}_${time.replace(':', '-')}"
                dateDialogOpen = false
            },
        )
    }
    // The same rule from the time side, used only when a date is already set.
    if (timeDialogOpen) {
        ZeitWaehlen(
            initial = time,
            onDismiss = { timeDialogOpen = false },
            onPicked = {
                time = it
                // Neue Uhrzeit → Zieldateiname zieht mit.
                if (date.isNotEmpty()) stem = "${date}_${time.replace(':', '-')}"
                timeDialogOpen = false
            },
        )
    }

    // The editor section under a pencil heading, placed after the read-only groups.
    ExifGroupHeader(MpdIcons.pencil, stringResource(Res.string.exif_edit))
    // The date and time buttons get weight 1 each, so they split the width evenly.
    Row(Modifier.fillMaxWidth()) {
        // An em dash stands in for an empty value, so the button keeps its height.
        EditFieldButton(
            stringResource(Res.string.exif_date), date.ifEmpty { "\u2014" }, Modifier.weight(1f),
            onClick = { dateDialogOpen = true },
        )
        Spacer(Modifier.width(8.dp))
        EditFieldButton(
            stringResource(Res.string.exif_time), time.ifEmpty { "\u2014" }, Modifier.weight(1f),
            onClick = { timeDialogOpen = true },
        )
    }
    // Label and toggle for the GPS editor. The toggle shows ▲ while open and ▼ while closed.
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(Res.string.exif_gps), Modifier.width(120.dp),
            color = MpdMuted, fontSize = 14.sp,
        )
        // Only flips visibility. The pin values survive closing and opening, because they are
        // remembered outside this branch.
        TextButton(onClick = { showMap = !showMap }) {
            Text(if (showMap) "\u25B2" else "\u25BC")
        }
    }
    // The search state below is remembered inside this branch, so it is forgotten when the map
    // closes and starts empty when it opens again.
    if (showMap) {
        // Ortssuche: ein Treffer setzt Pin und Kartenmitte.
        var searchQuery by remember { mutableStateOf("") }
        var searchBusy by remember { mutableStateOf(false) }
        // Set only by a search hit and passed to the picker map as its center. A tap on the map
        // moves the pin but leaves this value alone.
        var mapCenterTarget by remember { mutableStateOf<Pair<Double, Double>?>(null) }
        Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // tippenBleibtImFeld keeps typed letters from reaching the lightbox's shortcut keys.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = { Text(stringResource(Res.string.exif_place_search), fontSize = 14.sp) },
                singleLine = true,
                modifier = Modifier.weight(1f).then(tippenBleibtImFeld),
            )
            // Disabled while a search runs, so only one lookup is in flight. A blank query returns
            // before any state changes.
            IconButton(
                enabled = !searchBusy,
                onClick = {
                    val q = searchQuery.trim()
                    if (q.isEmpty()) return@IconButton
                    searchBusy = true; status = null
                    scope.launch {
                        // A hit is a latitude and longitude pair.
                        val hit = geocodePlace(q)
                        // No hit leaves the pin where it was and shows the query with a question
                        // mark in gold.
                        if (hit == null) status = "\"$q\" ?" to cGoldLt
                        else { pinLat = hit.first; pinLon = hit.second
                            mapCenterTarget = hit }
                        // Runs after either outcome, which re-enables the search button.
                        searchBusy = false
                    }
                },
            ) { Text(if (searchBusy) "⏳" else "🔍") }
        }
        // Tapping the map reports a new position, which replaces both pin values.
        ExifPickMap(
            lat = pinLat, lon = pinLon,
            center = mapCenterTarget,
            onPick = { lat, lon -> pinLat = lat; pinLon = lon },
            modifier = Modifier.fillMaxWidth().height(230.dp),
        )
        // Shows the pin to five decimals, or the exif_pin_none text when no pin is set.
        Text(
            if (pinLat != null && pinLon != null)
                stringResource(Res.string.exif_pin_set, "%.5f".format(pinLat), "%.5f".format(pinLon))
            else
                stringResource(Res.string.exif_pin_none),
            color = MpdMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
        )
        // Höhe über dem Meeresspiegel (m).
        OutlinedTextField(
            value = alt,
            onValueChange = { alt = it },
            label = { Text(stringResource(Res.string.exif_altitude), fontSize = 12.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp).then(tippenBleibtImFeld),
        )
    }
    // The name field edits only the stem. The extension is never edited and is shown in the
    // supporting text.
    Spacer(Modifier.height(8.dp))
    // The supporting text shows the suggested name with its extension when the EXIF name differs
    // from the current stem, and the current name otherwise. It ignores what has been typed.
    OutlinedTextField(
        value = stem,
        onValueChange = { stem = it },
        label = { Text(stringResource(Res.string.exif_filename), fontSize = 12.sp) },
        supportingText = {
            // Vorschlag aus dem EXIF-Datum, sonst der aktuelle Name, jeweils mit Endung.
            Text(
                if (exifIso != null && exifIso != currentStem) "$exifIso.$ext" else "$currentStem.$ext",
                fontSize = 11.sp,
            )
        },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().then(tippenBleibtImFeld),
    )
    // Progress shows as an ellipsis in muted color and failures in red. Success clears the line.
    status?.let { (msg, col) ->
        Text(msg, color = col, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
    // Both actions share busy, so neither can start while the other runs.
    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        // Empty date or time is sent as null. The altitude is sent as null when it is not a
        // number, for example an empty field or 12m.
        TextButton(
            enabled = !busy,
            onClick = {
                busy = true; status = "\u2026" to cMuted
                scope.launch {
                    // On success onDone runs, and from ExifPanel that dismisses the panel. On
                    // failure the message, or an empty string when there is none, is shown in red.
                    vm.writeExif(photo,
                        date.takeIf { it.isNotEmpty() }, time.takeIf { it.isNotEmpty() },
                        pinLat, pinLon, alt.toDoubleOrNull()).fold(
                        onSuccess = {
                            status = null
                            onDone()
                        },
                        onFailure = { status = (it.message ?: "") to Color.Red },
                    )
                    // Cleared after either outcome, so the buttons are enabled again.
                    busy = false
                }
            },
        ) { Text("EXIF speichern") }
        // Renaming needs a non-blank stem that differs from the current one after trimming. For
        // example, " IMG_0042 " against IMG_0042 does not count as a change.
        val nameChanged = stem.trim().isNotEmpty() && stem.trim() != currentStem
        // This button only asks the view model for the final name. The rename itself waits for the
        // dialog's Ja.
        TextButton(
            enabled = !busy && nameChanged,
            onClick = {
                busy = true; status = null
                scope.launch {
                    // Liefert den endgültigen Dateinamen und ob er schon vergeben ist.
                    vm.checkRename(photo, stem.trim()).fold(
                        onSuccess = { renameConfirm = it },
                        onFailure = { status = (it.message ?: "") to Color.Red },
                    )
                    // Cleared whether or not a dialog opened, so the buttons are usable again
                    // behind the dialog.
                    busy = false
                }
            },
        ) { Text("Umbenennen") }
    }

    // ── Umbenennen-Bestätigung ──
    renameConfirm?.let { (newName, exists) ->
        AlertDialog(
            onDismissRequest = { renameConfirm = null },
            title = { Text("Umbenennen?") },
            text = {
                Column {
                    // Old and new file names are inserted into the refrename_msg template.
                    Text(stringResource(Res.string.refrename_msg, photo.file, newName),
                        fontSize = 15.sp)
                    // A taken name only adds a warning line. Confirming is still possible.
                    if (exists) {
                        // This collision text is a literal German string, not a string resource.
                        Text("'$newName' existiert bereits.",
                            fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameConfirm = null
                        busy = true; status = "\u2026" to cMuted
                        scope.launch {
                            // On success the stem field takes the new name without its extension,
                            // and onDone runs.
                            vm.renameImage(photo, newName).fold(
                                onSuccess = {
                                    status = null
                                    stem = newName.substringBeforeLast('.')
                                    onDone()
                                },
                                onFailure = { status = (it.message ?: "") to Color.Red },
                            )
                            // Runs after both outcomes of the rename.
                            busy = false
                        }
                    }
                ) { Text("Ja") }
            },
            dismissButton = {
                TextButton(onClick = { renameConfirm = null }) { Text("Nein") }
            },
        )
    }
}

/**
 * Tappable tile showing a small label over a larger value. clip comes before clickable, so the
 * ripple keeps the 8 dp rounded corners, and the padding sits inside the dark background.
 */
@Composable
private fun EditFieldButton(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier = modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).background(Color(0xFF1A2535)).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(label, color = MpdMuted, fontSize = 11.sp)
        Text(value, color = MpdText, fontSize = 15.sp)
    }
}


// State accessors for ExifPanel's remembered fields.
private fun readExif(exif: MutableState<ExifData?>): ExifData? {
    // Accessors like this one pass the MutableState holder itself, so a write through them
    // triggers recomposition of every reader, the same as the delegated vars.
    return exif.value
}

/**
 * Replaces the stored data. Passing null puts the panel back into its loading state.
 */
private fun writeExif(exif: MutableState<ExifData?>, data: ExifData?) {
    exif.value = data
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, s: String?) {
    error.value = s
}

/**
 * Pull distance in pixels, the same quantity the nested-scroll connection accumulates.
 */
private fun readPull(pull: MutableState<Float>): Float {
    return pull.value
}

private fun writePull(pull: MutableState<Float>, f: Float) {
    pull.value = f
}


// State accessors for ExifEditGroup's remembered fields.
private fun readEditGroupDate(date: MutableState<String>): String {
    // Date text in the YYYY-MM-DD form that the editor fills and the pickers return.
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

/**
 * Visibility of the GPS map editor, the same flag the toggle button flips.
 */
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

/**
 * Altitude is typed as String? here, so null is a possible value for this holder.
 */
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
 * Status pair of message text and color. Null hides the status line.
 */
private fun readEditGroupStatus(status: MutableState<Pair<String, Color>?>): Pair<String, Color>? {
    return status.value
}

private fun writeEditGroupStatus(status: MutableState<Pair<String, Color>?>, pair: Pair<String, Color>?) {
    status.value = pair
}

/**
 * Holds the final name and whether it is taken. Null hides the confirmation dialog.
 */
private fun readEditGroupRenameConfirm(renameConfirm: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? {
    return renameConfirm.value
}

private fun writeEditGroupRenameConfirm(renameConfirm: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    renameConfirm.value = pair
}

private fun readEditGroupDatePickerOpen(datePickerOpen: MutableState<Boolean>): Boolean {
    return datePickerOpen.value
}

private fun writeEditGroupDatePickerOpen(datePickerOpen: MutableState<Boolean>, z: Boolean) {
    datePickerOpen.value = z
}

/**
 * Time picker flag accessors. pickTime opens through setTimePickerOpen, while pickDate writes its
 * flag directly, and both only set the flag to true.
 */
private fun isTimePickerOpen(timePickerOpen: MutableState<Boolean>): Boolean = timePickerOpen.value
private fun setTimePickerOpen(timePickerOpen: MutableState<Boolean>, value: Boolean) { timePickerOpen.value = value }
private fun pickDate(datePickerOpen: MutableState<Boolean>) { datePickerOpen.value = true }
private fun pickTime(timePickerOpen: MutableState<Boolean>) { setTimePickerOpen(timePickerOpen, true) }

/** Neues Datum übernehmen; ist eine Uhrzeit gesetzt, wird der Stem zu "YYYY-MM-DD_HH-MM-00". */
private fun onDatePicked(
    date: MutableState<String>, time: MutableState<String>, stem: MutableState<String>,
    datePickerOpen: MutableState<Boolean>, neu: String,
) {
    // The date is stored first, so the stem built below already uses the new value.
    date.value = neu
    // The stem is rebuilt only when a time exists, and seconds are always 00. For example, time
    // 14:30 gives YYYY-MM-DD_14-30-00.
    if (time.value.isNotEmpty()) {
        stem.value = date.value + "_" + time.value.replace(":", "-") + "-00"
    }
    // The picker closes last, after the values are in place.
    datePickerOpen.value = false
}

/** Neue Uhrzeit übernehmen; ist ein Datum gesetzt, wird der Stem zu "YYYY-MM-DD_HH-MM-00". */
private fun onTimePicked(
    time: MutableState<String>, date: MutableState<String>, stem: MutableState<String>,
    timePickerOpen: MutableState<Boolean>, neu: String,
) {
    // Mirror of onDatePicked. The new time is stored, then the stem is rebuilt from the date plus
    // this time with -00 seconds.
    time.value = neu
    if (date.value.isNotEmpty()) {
        stem.value = date.value + "_" + time.value.replace(":", "-") + "-00"
    }
    // Closes through the setter, with the same effect as writing the flag.
    setTimePickerOpen(timePickerOpen, false)
}

/** Nach dem Schreiben: Edit-Version erhöhen; bei Umbenennung Album neu laden und schließen. */
internal fun exifAfterWrite(vm: AppViewModel, photo: Photo, onDone: () -> Unit, renamedTo: String?) {
    // The edit version for this file name is bumped after every write, renamed or not.
    vm.bumpEditVersion(photo.file)
    // Only a rename reloads the album and calls onDone. A plain EXIF write leaves the panel open.
    if (renamedTo != null) {
        vm.reloadAlbum()
        onDone()
    }
}

/**
 * The RowScope receiver means this can only be called inside a Row. The label text follows
 * showMap, switching between the open and close strings.
 */
@Composable
private fun RowScope.MapToggleLabel(showMap: MutableState<Boolean>) {
    Icon(MpdIcons.pin, null, Modifier.size(16.dp), MpdBlue)
    Spacer(Modifier.width(6.dp))
    Text(
        stringResource(if (showMap.value) Res.string.exif_map_close else Res.string.exif_map_open),
        color = MpdBlue, fontSize = 14.sp,
    )
}

/**
 * Search field state accessors. The center holder here is non-null, unlike the nullable
 * mapCenterTarget in ExifEditGroup.
 */
private fun getSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value
private fun setSearchQuery(searchQuery: MutableState<String>, value: String) { searchQuery.value = value }
private fun isSearchBusy(searchBusy: MutableState<Boolean>): Boolean = searchBusy.value
private fun setSearchBusy(searchBusy: MutableState<Boolean>, value: Boolean) { searchBusy.value = value }
private fun getMapCenter(mapCenter: MutableState<Pair<Double, Double>>): Pair<Double, Double> = mapCenter.value
private fun setMapCenter(mapCenter: MutableState<Pair<Double, Double>>, value: Pair<Double, Double>) { mapCenter.value = value }

/** Ortssuche per Nominatim: Treffer setzt Pin und Kartenmitte, sonst Statusmeldung. */
private fun searchPlace(
    scope: CoroutineScope, searchQuery: MutableState<String>, searchBusy: MutableState<Boolean>,
    cGoldLt: Color, pinLat: MutableState<Double>, pinLon: MutableState<Double>,
    mapCenter: MutableState<Pair<Double, Double>>, status: MutableState<Pair<String, Color>>,
) {
    // Returns at once for a blank query or while a search is running, so repeated calls do not
    // start overlapping lookups.
    val q = getSearchQuery(searchQuery).trim()
    if (q.isEmpty() || isSearchBusy(searchBusy)) return
    // Set before launching, so a second call in the same frame already sees busy and returns.
    setSearchBusy(searchBusy, true)
    scope.launch {
        try {
            // A result with lat and lon becomes a pair. Null means no place was found.
            val result = Nominatim.suche(q)?.let { it.lat to it.lon }
            if (result != null) {
                pinLat.value = result.first
                pinLon.value = result.second
                setMapCenter(mapCenter, result)
                // On a hit the query field is cleared, in addition to moving the pin and the
                // center.
                setSearchQuery(searchQuery, "")
            } else {
                // No match leaves the pin unchanged and shows the exif_place_not_found text in
                // gold.
                status.value = Texte.t(Res.string.exif_place_not_found) to cGoldLt
            }
        } catch (e: Exception) {
            // Any exception from the lookup becomes a red status built from its message.
            status.value = Texte.t(Res.string.exif_search_failed, e.message) to MpdRed
        } finally {
            // In finally, so busy is cleared on hit, miss and exception alike.
            setSearchBusy(searchBusy, false)
        }
    }
}

/**
 * Stores the text as typed. Trimming happens only when a search starts.
 */
private fun onSearchQueryChange(searchQuery: MutableState<String>, it: String) {
    setSearchQuery(searchQuery, it)
}

@Composable
private fun SearchTrailingIcon(searchBusy: MutableState<Boolean>) {
    // While a search runs, the icon is swapped for an 18 dp spinner. Otherwise it shows a search
    // icon with a content description.
    if (isSearchBusy(searchBusy)) {
        CircularProgressIndicator(Modifier.size(18.dp))
    } else {
        Icon(MpdIcons.search, stringResource(Res.string.exif_search), Modifier.size(20.dp), MpdBlue)
    }
}

/**
 * Both coordinates are written together from one map pick.
 */
private fun onPinMoved(pinLat: MutableState<Double>, pinLon: MutableState<Double>, la: Double, lo: Double) {
    pinLat.value = la
    pinLon.value = lo
}

/** Höhe nur übernehmen, wenn sie aus Ziffern, '-' und '.' besteht. */
private fun onAltChange(alt: MutableState<String>, v: String) {
    // Accepts text made only of digits, minus signs and dots. For example, 12.5 and -3 are stored,
    // while 12m is rejected and the field keeps its previous value. An empty string passes all, so
    // the field can be cleared.
    if (v.all { it.isDigit() || it == '-' || it == '.' }) {
        alt.value = v
    }
}

/**
 * Forwards the typed stem unchanged. Validation happens when the rename button decides whether the
 * name changed.
 */
private fun onStemChanged(stem: MutableState<String>, newStem: String) { writeEditGroupStem(stem, newStem) }

// Current file name, plus a hint when the ISO suggestion differs from the current stem.
@Composable
private fun ExifFilenameText(extension: String, currentStem: String, isoSuggestion: String?) {
    // The extension and current stem are inserted into exif_filename_current. The
    // exif_iso_suggestion hint is appended only when a suggestion exists and differs from the
    // current stem.
    Text(
        stringResource(Res.string.exif_filename_current, extension, currentStem) +
            (isoSuggestion?.takeIf { it != currentStem }?.let { stringResource(Res.string.exif_iso_suggestion) } ?: ""),
        color = MpdMuted, fontSize = 12.sp
    )
}

/**
 * Marks busy and shows the saving status, then runs saveExifEdit in the scope, passing busy and
 * status along.
 */
private fun onSaveClick(
    cMuted: Color, scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<Pair<String, Color>>,
    vm: AppViewModel, photo: Photo, date: MutableState<String>, time: MutableState<String>,
    pinLat: MutableState<Double?>, pinLon: MutableState<Double?>, alt: MutableState<String>,
    stem: MutableState<String>, currentStem: String, onDone: () -> Unit
) {
    // busy and the saving status are set before the coroutine starts, so they show at once rather
    // than when saveExifEdit first runs.
    busy.value = true; status.value = Texte.t(Res.string.status_saving) to cMuted
    // The coroutine gets the holders themselves, so it can clear busy and update status once the
    // save finishes.
    scope.launch { saveExifEdit(vm, photo, date, time, pinLat, pinLon, alt, stem, currentStem, status, onDone, busy) }
}

/**
 * Starts the rename check for the current stem. The result is handed back through renameConfirm,
 * or through status on failure.
 */
private fun onRenameCheck(scope: CoroutineScope, busy: MutableState<Boolean>, vm: AppViewModel, photo: Photo, stem: MutableState<String>, renameConfirm: MutableState<Pair<String, Boolean>?>, status: MutableState<Pair<String, Color>?>) {
    // busy is set before launching so it is already true while previewRenameConfirm runs.
    busy.value = true; scope.launch { previewRenameConfirm(vm, photo, stem, renameConfirm, status, busy) }
}

/**
 * The dialog is cleared before the rename starts, so it disappears while busy and the renaming
 * status show.
 */
private fun onRenameConfirmClick(cMuted: Color, scope: CoroutineScope, renameConfirm: MutableState<Pair<String, Boolean>?>, busy: MutableState<Boolean>, status: MutableState<Pair<String, Color>?>, vm: AppViewModel, photo: Photo, finalName: String, stem: MutableState<String>, onDone: () -> Unit) {
    renameConfirm.value = null; busy.value = true
    status.value = Texte.t(Res.string.status_renaming) to cMuted
    // The final name chosen in the dialog is passed as it is. renamePhotoAndReport gets the stem,
    // status and busy holders to update.
    scope.launch { renamePhotoAndReport(vm, photo, finalName, stem, status, onDone, busy) }
}

/**
 * Confirm button for the rename dialog.
 */
@Composable
private fun RenameConfirmButton(cMuted: Color, scope: CoroutineScope, vm: AppViewModel, photo: Photo, stem: MutableState<String>, onDone: () -> Unit, finalName: String, renameConfirm: MutableState<Pair<String, Boolean>?>, busy: MutableState<Boolean>, status: MutableState<Pair<String, Color>?>) {
    // The click lambda is rebuilt only when one of the listed keys changes. The holders it also
    // uses, renameConfirm, busy and status, are captured from the composition that built it.
    val onClick = remember(cMuted, scope, vm, photo, stem, onDone, finalName) { { onRenameConfirmClick(cMuted, scope, renameConfirm, busy, status, vm, photo, finalName, stem, onDone) } }
    TextButton(onClick = onClick) { renameConfirmLabel() }
}

/**
 * Cancel button. Clearing renameConfirm hides the dialog without renaming.
 */
@Composable
private fun RenameCancelButton(renameConfirm: MutableState<Pair<String, Boolean>?>) {
    // Remembered without keys, so the lambda keeps the first renameConfirm holder passed in.
    val onClick = remember { { writeEditGroupRenameConfirm(renameConfirm, null) } }
    TextButton(onClick = onClick) { renameCancelLabel() }
}

/**
 * Preview of a rename: the old name in the rename_arrow template, the final name below it, and a
 * gold warning when that name is already taken.
 */
@Composable
private fun RenamePreview(photo: Photo, finalName: String, collision: Boolean) {
    Column {
        Text(stringResource(Res.string.rename_arrow, photo.file), color = MpdMuted, fontSize = 14.sp)
        Text(finalName, color = MpdText, fontSize = 15.sp)
        // The collision warning adds 6 dp of space above it and appears only when collision is
        // true.
        if (collision) Text(stringResource(Res.string.rename_collision), color = MpdGoldLt, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

// Labels of the rename confirmation's buttons, as in ExifEditGroup's dialog.
@Composable
private fun renameConfirmLabel() = Text("Ja")

/**
 * Cancel label. It uses the same literal as the dialog's dismiss button in ExifEditGroup.
 */
@Composable
private fun renameCancelLabel() = Text("Nein")
