package de.mivano.mpd.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ExifData
import de.mivano.mpd.shared.res.Res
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
import org.jetbrains.compose.resources.stringResource

// Grouped EXIF details: capture date, camera, lens, settings, location and description.
@Composable
private fun ExifGroups(vm: AppViewModel, exif: ExifData) {
    val uriHandler = LocalUriHandler.current

    // error takes effect alone
    exif.error?.let {
        Text(it, color = MpdMuted, fontSize = 14.sp)
        // Returning here ends the whole composable, so an error hides every other group.
        return
    }

    exif.datetime?.let { raw ->
        val m = Regex("^(\\d{4}):(\\d{2}):(\\d{2}) (\\d{2}):(\\d{2})").find(raw)
        ExifGroupHeader(MpdIcons.calendar, stringResource(Res.string.exif_capture))
        if (m != null) {
            val (y, mo, d, h, min) = m.destructured
            // The regex accepts impossible values such as month 13, which LocalDate.of rejects, so
            // the fallback shows d.mo.y unformatted.
            val datum = runCatching {
                java.time.LocalDate.of(y.toInt(), mo.toInt(), d.toInt())
                    .format(java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM))
            }.getOrElse { "$d.$mo.$y" }
            // Groups are always two digits, so the key is zero-padded "YYYY-MM-DD".
            val dayKey = "$y-$mo-$d"
            ExifRow(stringResource(Res.string.exif_date), datum, false, null)
            ExifRow(stringResource(Res.string.exif_time),
                stringResource(Res.string.exif_time_value, "$h:$min"), false, null)
            // Jump into the trail day.
            ExifRow(stringResource(Res.string.exif_where), stringResource(Res.string.exif_dayroute),
                locked = !vm.moduleAllowed("trails"),
                onClick = remember(vm, y, mo, d) { { vm.openTrailsAt(dayKey) } })
        } else {
            ExifRow(stringResource(Res.string.exif_date), raw, false, null)
        }
    }

    val cam = exif.camera
    if (cam != null || exif.lens != null || exif.settings != null) {
        ExifGroupHeader(MpdIcons.camera, stringResource(Res.string.exif_camera))
        // Null parts are dropped; if both are null the row shows an empty value.
        cam?.let { ExifRow(stringResource(Res.string.exif_model), listOfNotNull(it.make, it.model).joinToString(" "), false, null) }
        exif.lens?.let { ExifRow(stringResource(Res.string.exif_lens), it, false, null) }
        exif.settings?.let { s ->
            s.focalLength?.let { ExifRow(stringResource(Res.string.exif_focal), it, false, null) }
            s.aperture?.let { ExifRow(stringResource(Res.string.exif_aperture), it, false, null) }
            // Strips a trailing "s" so it is not doubled: "1/250s" and "1/250" both give "1/250
            // s".
            s.shutterSpeed?.let { ExifRow(stringResource(Res.string.exif_shutter), it.removeSuffix("s").trim() + " s", false, null) }
            s.iso?.let { ExifRow(stringResource(Res.string.exif_iso), it.toString(), false, null) }
        }
    }

    exif.gps?.let { gps ->
        if (gps.lat != null && gps.lon != null) {
            ExifGroupHeader(MpdIcons.pin, stringResource(Res.string.exif_location))
            val lat = gps.lat
            val lon = gps.lon
            ExifMiniMap(lat, lon, Modifier.fillMaxWidth().height(170.dp))
            // Five decimals is about 1 m of latitude; the separator follows the default locale.
            ExifRow(stringResource(Res.string.exif_coords), "%.5f, %.5f".format(lat, lon), false,
                remember(uriHandler, gps) { { runCatching { uriHandler.openUri(kartenLink(lat, lon)) }; Unit } })
            gps.altitude?.let { ExifRow(stringResource(Res.string.exif_altitude),
                stringResource(Res.string.exif_altitude_value, it.toString()), false, null) }
        }
    }

    exif.description?.let { d ->
        ExifGroupHeader(MpdIcons.chat, stringResource(Res.string.exif_description))
        Text(d, color = MpdText, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
