/*
 * Renders a month calendar dialog for an album, shading the days from its earliest to its latest
 * dated photo and ringing the current day. albumDateRange reduces the element list to a min/max
 * pair once per list, and inRange tests each grid cell against that pair. The shown month lives in
 * one remembered YearMonth state. The arrow buttons and the album and today shortcuts all write
 * that state, and each write recomposes the 6-by-7 grid from it. today is read once and kept for
 * as long as the dialog stays composed.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.calendar_album
import de.mivano.mpd.shared.res.calendar_album_days
import de.mivano.mpd.shared.res.calendar_next
import de.mivano.mpd.shared.res.calendar_prev
import de.mivano.mpd.shared.res.calendar_today
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.ui.theme.Mpd
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/** The date range an album covers (first to last photo), parsed from the leading `YYYY-MM-DD` of the
 *  photo filenames; invalid dates are skipped. Null when no dated photo is present. */
internal fun albumDateRange(elements: List<PdxElement>): Pair<LocalDate, LocalDate>? {
    // Anchored to the start of the name, so a date-like run later in the filename is ignored and
    // anything after the first ten characters doesn't matter.
    val re = Regex("""^(\d{4})-(\d{2})-(\d{2})""")
    // Non-photo elements and photos with a null file are dropped before matching; the lazy
    // sequence is walked once by toList.
    val dates = elements.asSequence()
        .filter { it.type == "photo" }
        .mapNotNull { it.file }
        .mapNotNull { re.find(it) }
        .mapNotNull { m ->
            runCatching {
                // runCatching turns the exception from an impossible month or day (month 13, a
                // 30th of February) into null, which mapNotNull then discards.
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            }.getOrNull()
        }
        .toList()
    // min() and max() would throw on an empty list, so no usable date means a null range rather
    // than a crash.
    if (dates.isEmpty()) return null
    // With a single dated photo both ends are the same day, giving a one-day range.
    return dates.min() to dates.max()
}

/**
 * Inclusive at both ends, so the first and last photo days count as covered; a null range covers
 * no day.
 */
private fun inRange(range: Pair<LocalDate, LocalDate>?, d: LocalDate): Boolean =
    range != null && !d.isBefore(range.first) && !d.isAfter(range.second)

/** A month grid with the album's date range highlighted and today marked.
 *  Opens on the album's first month (or today's month when no range is known); prev/next navigate
 *  by month. State is transient UI (not persisted). */
@Composable
fun AlbumCalendarDialog(elements: List<PdxElement>, onDismiss: () -> Unit) {
    val c = Mpd.colors
    // Keyed on elements so the filename scan reruns only when a different list is passed in.
    val range = remember(elements) { albumDateRange(elements) }
    val today = remember { LocalDate.now() }
    // Not keyed, so a later change to elements keeps the month the user navigated to instead of
    // jumping back.
    val view = remember { mutableStateOf(YearMonth.from(range?.first ?: today)) }
    val locale = Locale.getDefault()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(text = stringResource(Res.string.common_close)) } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Shown only when a range exists; jumps back to the month holding the earliest
                // photo.
                if (range != null) TextButton(onClick = { view.value = YearMonth.from(range.first) }) {
                    Text(text = stringResource(Res.string.calendar_album))
                }
                TextButton(onClick = { view.value = YearMonth.from(today) }) { Text(text = stringResource(Res.string.calendar_today)) }
            }
        },
        title = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // YearMonth arithmetic rolls over years, so stepping back from January lands on
                // December of the previous year.
                IconButton(onClick = { view.value = view.value.minusMonths(1) }) {
                    Icon(MpdIcons.arrowBack, contentDescription = stringResource(Res.string.calendar_prev), modifier =
                        Modifier.size(22.dp))
                }
                // FULL_STANDALONE asks for the month name as used on its own, in the device's
                // default locale.
                Text(
                    "${view.value.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)} ${view.value.year}",
                    fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = { view.value = view.value.plusMonths(1) }) {
                    // The back arrow, mirrored horizontally so it points forward
                    Icon(MpdIcons.arrowBack, contentDescription = stringResource(Res.string.calendar_next), modifier =
                        Modifier.size(22.dp).graphicsLayer { scaleX = -1f })
                }
            }
        },
        text = {
            Column {
                // Weekday header (Mon-first).
                Row(Modifier.fillMaxWidth()) {
                    for (i in 0 until 7) {
                        // DayOfWeek.plus wraps modulo 7, so i from 0 to 6 yields Monday through
                        // Sunday.
                        val dow = DayOfWeek.MONDAY.plus(i.toLong())
                        Text(
                            dow.getDisplayName(TextStyle.SHORT, locale),
                            modifier = Modifier.weight(1f),
                            color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))

                val first = view.value.atDay(1)
                // ISO values run 1 (Monday) to 7 (Sunday); lead is how many days from the previous
                // month fill the first row, e.g. a month starting on Sunday gives (7 + 6) % 7 = 6,
                // one starting on Monday gives 0.
                val lead = (first.dayOfWeek.value + 6) % 7   // Monday = 0
                val gridStart = first.minusDays(lead.toLong())

                // Six rows of 42 cells fit any month (at most 6 leading days plus 31 days is 37),
                // and the fixed count keeps the dialog height steady while navigating.
                for (week in 0 until 6) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        for (wd in 0 until 7) {
                            val day = gridStart.plusDays((week * 7 + wd).toLong())
                            // Comparing the month alone is enough because the 42-day grid never
                            // reaches the same month of another year.
                            val inMonth = day.month == view.value.month
                            val covered = inRange(range, day)
                            val isToday = day == today
                            // Coverage is checked before month membership, so album days spilling
                            // into the neighbouring months are still shaded.
                            val cellBg = when {
                                covered -> c.blue.copy(alpha = 0.18f)
                                !inMonth -> Color.Transparent
                                else -> c.surfaceAlt
                            }
                            // Added after clip and background, so the ring is drawn over the fill
                            // along the same rounded outline.
                            val ring = if (isToday) Modifier.border(2.dp, c.blue, RoundedCornerShape(6.dp)) else Modifier
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(vertical = 1.5.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(cellBg)
                                    .then(ring)
                                    .padding(vertical = 6.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    day.dayOfMonth.toString(),
                                    color = when {
                                        // Here out-of-month wins over coverage, so a covered
                                        // spillover day keeps its blue shading but shows a faded
                                        // number.
                                        !inMonth -> c.muted.copy(alpha = 0.5f)
                                        covered -> c.blue
                                        else -> c.text
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = if (isToday) FontWeight.Bold else if (covered) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The album swatch appears only when a range exists, matching the album
                    // button; the today swatch is always shown.
                    if (range != null) {
                        // A stronger blue than the 0.18 cell shading, so the small swatch stays
                        // visible.
                        Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(c.blue.copy(alpha = 0.5f)))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(Res.string.calendar_album_days), color = c.muted, fontSize = 12.sp)
                        Spacer(Modifier.width(10.dp))
                    }
                    // Outline-only swatch repeating the 2.dp blue ring drawn around today's cell.
                    Box(
                        Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).border(2.dp, c.blue, RoundedCornerShape(3.dp)),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(Res.string.calendar_today), color = c.muted, fontSize = 12.sp)
                }
            }
        },
    )
}
