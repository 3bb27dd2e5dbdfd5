/*
 * Renders the photo statistics screen. StatsScreen starts loading the view model's stats and, when
 * the tours module is allowed, fetches the tour list; it then shows a spinner, an error or the
 * loaded content. StatsContent resolves the localized month, season and weekday name arrays and
 * passes them, with the stats, text stats and tours, into statsItems. statsItems appends one
 * LazyColumn item per card in a fixed order and adds some cards only when their source data is
 * non-empty. Most cards are BarCard column charts or RankedBars lists inside a common StatCard
 * frame, and the year/month heatmap is drawn on a Canvas with opacity scaled to the busiest month.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TextStats
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_albums_with_text
import de.mivano.mpd.shared.res.stats_cameras
import de.mivano.mpd.shared.res.stats_categories
import de.mivano.mpd.shared.res.stats_close
import de.mivano.mpd.shared.res.stats_diary_score
import de.mivano.mpd.shared.res.stats_diary_texts
import de.mivano.mpd.shared.res.stats_empty
import de.mivano.mpd.shared.res.stats_error
import de.mivano.mpd.shared.res.stats_filesize_per_year
import de.mivano.mpd.shared.res.stats_gps_per_year
import de.mivano.mpd.shared.res.stats_hours
import de.mivano.mpd.shared.res.stats_loading
import de.mivano.mpd.shared.res.stats_month_letters
import de.mivano.mpd.shared.res.stats_month_year
import de.mivano.mpd.shared.res.stats_per_month
import de.mivano.mpd.shared.res.stats_per_year
import de.mivano.mpd.shared.res.stats_period
import de.mivano.mpd.shared.res.stats_photos
import de.mivano.mpd.shared.res.stats_photos_per_month
import de.mivano.mpd.shared.res.stats_photos_per_year
import de.mivano.mpd.shared.res.stats_scanning
import de.mivano.mpd.shared.res.stats_season_labels
import de.mivano.mpd.shared.res.stats_seasonal
import de.mivano.mpd.shared.res.stats_seasons
import de.mivano.mpd.shared.res.stats_storage
import de.mivano.mpd.shared.res.stats_storage_per_year
import de.mivano.mpd.shared.res.stats_style_default
import de.mivano.mpd.shared.res.stats_style_heading
import de.mivano.mpd.shared.res.stats_style_info
import de.mivano.mpd.shared.res.stats_style_note
import de.mivano.mpd.shared.res.stats_style_quote
import de.mivano.mpd.shared.res.stats_text_styles
import de.mivano.mpd.shared.res.stats_texts
import de.mivano.mpd.shared.res.stats_top_albums
import de.mivano.mpd.shared.res.stats_tours_per_year
import de.mivano.mpd.shared.res.stats_up_to
import de.mivano.mpd.shared.res.stats_weekday
import de.mivano.mpd.shared.res.stats_weekday_labels
import de.mivano.mpd.shared.res.stats_weekdays
import de.mivano.mpd.shared.res.stats_words
import de.mivano.mpd.shared.res.stats_writing_per_year
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.ui.theme.MpdPalette
import java.text.NumberFormat
import java.util.Locale
import java.util.SortedMap
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

/**
 * Column chart inside a StatCard. Each entry becomes one equal-width column whose height is its
 * value divided by max, and the x-axis labels sit in a second row with the same weights and
 * spacing so they line up under the bars. If there are no entries, or none is above zero, only a
 * dash is shown. The trailing text shows the top of the scale, e.g. values 3, 7 and 12 give "up to
 * 12".
 */
@Composable
private fun BarCard(
    title: String,
    entries: List<Pair<String, Float>>,     // label → value
    barColor: Color,
    labelEvery: Int = 5,                    // show label every N bars (x-axis)
    maxOverride: Float? = null,
) {
    val c = Mpd.colors
    if (entries.isEmpty() || entries.all { it.second <= 0f }) {
        StatCard(title) { Text("–", color = c.muted, fontSize = 13.sp) }
        return
    }
    // The elvis binds looser than the call chain, so the 0.001 floor applies only to the computed
    // maximum and keeps the bar-height division off zero; an override such as 100 is used as
    // given.
    val max = maxOverride ?: entries.maxOf { it.second }.coerceAtLeast(0.001f)
    // Value labels above the bars are drawn only for up to 13 entries, so 12 months or 7 weekdays
    // show them while 24 hours do not.
    val showValues = entries.size <= 13
    StatCard(title, stringResource(Res.string.stats_up_to, shortNum(max))) {
        // Bars scaled against max; values above the bars only when there are few entries.
        Row(
            Modifier.fillMaxWidth().height(130.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            entries.forEach { (_, v) ->
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A zero bar gets no number, leaving its column empty above the axis.
                    if (showValues && v > 0f) {
                        Text(shortNum(v), color = c.muted, fontSize = 8.sp, maxLines = 1)
                    }
                    // The height fraction is clamped, so a value above an override max fills the
                    // column and a negative value draws nothing.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight((v / max).coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                            .background(barColor)
                    )
                }
            }
        }

        // x-axis labels, only on every labelEvery-th bar
        Row(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // With labelEvery 5 only indexes 0, 5, 10 and so on get text; the others keep an empty
            // Text so every column still takes its weight.
            entries.forEachIndexed { i, (label, _) ->
                Text(
                    if (i % labelEvery == 0) label else "",
                    color = c.muted,
                    fontSize = 9.sp,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Both effects are keyed on Unit, so they run once when the screen enters composition and not on
 * recomposition; the stats load and the tour fetch proceed independently.
 */
@Composable
fun StatsScreen(vm: AppViewModel) {
    val c = Mpd.colors
    // Held in remembered state so that the tour list set by the second effect recomposes the
    // content.
    var tours by remember { mutableStateOf<List<TourListEntry>>(emptyList()) }

    LaunchedEffect(Unit) { vm.stats.load() }
    LaunchedEffect(Unit) {
        // Tours are requested only when the view model allows the tours module; otherwise the list
        // stays empty and statsItems adds no tour card.
        if (vm.moduleAllowed("tours")) {
            // A failed tour request simply leaves the list empty
            tours = runCatching { vm.api.tours(vm.baseUrl) }.getOrDefault(emptyList())
        }
    }

    MpdScreen(
        backDescription = stringResource(Res.string.stats_close),
        onClose = { vm.stats.open = false },
        header = { ScreenTitle(stringResource(Res.string.stats_close)) },
    ) {
        // The empty slot is an empty lambda. The loading slot shows a spinner whose caption reads
        // the scanning text while vm.stats.scanning is true and the loading text otherwise. Data
        // goes to StatsContent together with the current text stats and tour list.
        LoadState(
            error = vm.stats.error,
            data = vm.stats.data,
            empty = {},
            errorContent = { ErrorCenter(stringResource(Res.string.stats_error, it), c.muted) },
            loading = {
                val label = if (vm.stats.scanning) stringResource(Res.string.stats_scanning) else stringResource(Res.string.stats_loading)
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    Text(
                        text = label,
                        color = c.muted,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            },
        ) { stats ->
            StatsContent(stats, vm.stats.text, tours)
        }
    }
}

/** Die Statistik als scrollende Liste von Karten; leere Abschnitte entfallen. */
@Composable
private fun StatsContent(stats: StatsResponse, text: TextStats?, tours: List<TourListEntry>) {
    // The string arrays are read here because statsItems is a plain LazyListScope extension, not a
    // composable, so it cannot call stringArrayResource itself. They are indexed by position, so
    // month letters need at least 12 entries, season labels 4 and weekday labels 7.
    val colors = Mpd.colors
    // Month/season/weekday names from compose resources (language-resolved).
    val monthLetters = stringArrayResource(Res.array.stats_month_letters)
    val seasonLabels = stringArrayResource(Res.array.stats_season_labels)
    val weekdayLabels = stringArrayResource(Res.array.stats_weekday_labels)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        statsItems(stats, text, tours, colors, monthLetters, seasonLabels, weekdayLabels)
    }
}

/**
 * Uses the default locale's grouping, so 12345 prints as 12,345 in an English locale and 12.345 in
 * a German one.
 */
private fun groupedInt(n: Long): String =
    NumberFormat.getIntegerInstance(Locale.getDefault()).format(n)

/**
 * Tours per year as cards, grouped by year, newest first.
 */
@Composable
private fun TourYearStats(tours: List<TourListEntry>) {
    val colors = Mpd.colors
    // Entries whose date is shorter than four characters are dropped. The rest are grouped by
    // their first four characters, e.g. 2023-05-01 under 2023, and sorted as strings in descending
    // order, which is newest first for four-digit years. If nothing remains, no card is emitted.
    val byYear = tours
        .filter { it.date.length >= 4 }
        .groupBy { it.date.take(4) }
        .toSortedMap(compareByDescending { it })
    if (byYear.isEmpty()) return
    StatCard(
        title = stringResource(Res.string.stats_tours_per_year),
    ) { TourYearRows(byYear, colors) }
}

/**
 * Year/month heatmap: rows = years, columns = Jan–Dec, cell
 * color intensity proportional to the photo count of that [year, month].
 */
@Composable
private fun MonthYearHeatmap(stats: StatsResponse) {
    // Keys that do not parse as integers are dropped and the rest are sorted numerically, so the
    // oldest year forms the top row.
    val colors = Mpd.colors
    // "yyyy" chronological ascending.
    val years = stats.photosPerYearMonth.keys
        .mapNotNull { it.toIntOrNull() }.sorted().map { it.toString() }
    // With no numeric year there is no card, which also keeps drawMonthYearCells from dividing the
    // height by zero rows. The maximum over every cell is floored at 1, and an empty set falls
    // back to 1, so the alpha ratio never divides by zero.
    if (years.isEmpty()) return
    // Scale relative to the busiest cell so contrast stays meaningful.
    val max = stats.photosPerYearMonth.values.flatMap { it.values }
        .maxOrNull()?.coerceAtLeast(1L) ?: 1L
    val cellColor = colors.blue
    // Delegates to the five-parameter overload of the same name, which lays out the labels and the
    // canvas.
    StatCard(
        title = stringResource(Res.string.stats_month_year),
    ) { MonthYearHeatmap(years, colors, stats, max, cellColor) }
}

/** A simple horizontal ranked-bar block for a top-list. */
@Composable
private fun RankedBars(entries: List<Pair<String, Float>>, format: (Float) -> String) {
    val c = Mpd.colors
    // An empty list returns before drawing anything. Otherwise max is floored at 0.001 and each
    // bar width is value over max, e.g. 30 of 120 gives a quarter-width bar. The name takes weight
    // 1.1 against the bar's 1, and the formatted value sits in a fixed 52 dp column so numbers
    // align across rows.
    val max = entries.maxOfOrNull { it.second }?.coerceAtLeast(0.001f) ?: return
    entries.forEach { (name, value) ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(name, color = c.text, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1.1f))
            Box(modifier = Modifier.weight(1f).height(8.dp)) {
                // Bar width relative to the largest value, with a small minimum so it stays visible
                Box(
                    modifier = Modifier
                        .fillMaxWidth((value / max).coerceIn(0.02f, 1f))
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.blue),
                )
            }
            Text(
                format(value),
                color = c.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 10.dp).width(52.dp),
            )
        }
    }
}

/**
 * Tile for the summary row: the icon with the bold value on top and the muted label below, on the
 * surface colour.
 */
@Composable
private fun HeaderNumber(icon: ImageVector, value: String, label: String) {
    val c = Mpd.colors
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        IconLabel(icon, value, c.text, 15.sp, FontWeight.Bold, iconSize = 16.dp, 6.dp)
        Text(label, color = c.muted, fontSize = 11.sp)
    }
}

/**
 * Icon-less tile used in the diary card: a bold value over a small muted label.
 */
@Composable
private fun TextNumber(value: String, label: String) {
    val c = Mpd.colors
    Column {
        Text(value, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = c.muted, fontSize = 11.sp)
    }
}

// A titled surface card with an optional trailing label and a content slot.
@Composable
private fun StatCard(title: String, trailing: String? = null, content: @Composable () -> Unit) {
    val c = Mpd.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.surface).padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.Top) {
            Text(title, color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The trailing label, which BarCard uses for the top of its scale, is drawn dimmer at
            // 70 % alpha and only when given.
            if (trailing != null)
                Text(trailing, color = c.muted.copy(alpha = 0.7f), fontSize = 11.sp)
        }
        content()
    }
}

// Formats a number compactly, using a comma as the decimal separator.
private fun shortNum(v: Float): String = when {
    // Branches run from large to small: 12345 gives 12k, 1234 gives 1,2k and 42.7 gives 43. Whole
    // numbers below 10, such as 3.0, print as 3, so only fractional small values like 2.5 reach
    // the last branch and print as 2,5.
    v >= 10_000 -> "%.0fk".format(v / 1000f)
    v >= 1000   -> "%.1fk".format(v / 1000f).replace('.', ',')
    v >= 10     -> "%.0f".format(v)
    v == v.toLong().toFloat() -> "%.0f".format(v)
    else -> "%.1f".format(v).replace('.', ',')
}

// Summary header: photo count, storage size, covered year range and, if present, word count.
private fun LazyListScope.statsSummaryItem(stats: StatsResponse, text: TextStats?) {
    // The tiles sit in a horizontally scrolling row, so they scroll rather than wrap when they are
    // wider than the screen.
    item {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The year range uses the photosPerYear keys that parse as integers, e.g. keys 2012
            // and 2024 give 2012–2024; that tile is skipped when none parse.
            val years = stats.photosPerYear.keys.mapNotNull { it.toIntOrNull() }
            HeaderNumber(MpdIcons.camera, groupedInt(stats.totalPhotos), stringResource(Res.string.stats_photos))
            // Sizes of 1024 MB or more switch to GB with one decimal, e.g. 2560 MB gives 2.5 GB;
            // smaller values print as whole MB.
            val sizeLabel = if (stats.totalSizeMb >= 1024.0) "%.1f GB".format(stats.totalSizeMb / 1024.0) else "%.0f MB".format(stats.totalSizeMb)
            HeaderNumber(MpdIcons.storage, sizeLabel, stringResource(Res.string.stats_storage))
            if (years.isNotEmpty()) HeaderNumber(MpdIcons.calendar, "${years.min()}–${years.max()}", stringResource(Res.string.stats_period))
            // The word count appears only when text stats exist and contain at least one text
            // element.
            if (text != null && text.totalTextElements > 0L)
                HeaderNumber(MpdIcons.pencil, groupedInt(text.totalWords), stringResource(Res.string.stats_words))
        }
    }
}

private fun LazyListScope.statsHeatmapItem(stats: StatsResponse) {
    // statsItems adds this item only when photosPerYearMonth is non-empty.
    item { MonthYearHeatmap(stats) }
}

private fun LazyListScope.statsYearBarItem(
    stats: StatsResponse, colors: MpdPalette,
) {
    item {
        // toSortedMap orders the year keys as strings, which matches chronological order for
        // four-digit years.
        val years = stats.photosPerYear.toSortedMap()
        // Up to 8 years keep full labels on every bar; 9 to 12 years get two-digit labels on every
        // bar; 13 or more get two-digit labels on every fifth bar, e.g. 2019 becomes 19.
        BarCard(
            title = stringResource(Res.string.stats_per_year), barColor = colors.blue,
            // Many years: shorten the labels to the last two digits.
            entries = years.map { (y, c) -> (if (years.size <= 8) y else y.takeLast(2)) to c.toFloat() },
            labelEvery = if (years.size <= 12) 1 else 5,
            maxOverride = null,
        )
    }
}

private fun LazyListScope.statsMonthBarItem(
    stats: StatsResponse, colors: MpdPalette, monthLetters: List<String>,
) {
    item {
        // Month counts are looked up by the unpadded keys 1 to 12, a missing month counts as 0,
        // and each label is the month letter at index m − 1.
        BarCard(
            title = stringResource(Res.string.stats_per_month), barColor = colors.blueMid,
            entries = (1..12).map { m -> (monthLetters[m - 1] to (stats.photosPerMonth["$m"] ?: 0L).toFloat()) },
            labelEvery = 1, maxOverride = null,
        )
    }
}

private fun LazyListScope.statsSeasonBarItem(
    stats: StatsResponse, colors: MpdPalette, seasonLabels: List<String>,
) {
    item {
        // SEASON_ORDER fixes both the bar order and the key looked up in seasonCounts, so the
        // label at the same index must name the same season.
        BarCard(
            title = stringResource(Res.string.stats_seasons), barColor = colors.gold,
            entries = SEASON_ORDER.mapIndexed { i, k -> (seasonLabels[i] to (stats.seasonCounts[k] ?: 0L).toFloat()) },
            labelEvery = 1, maxOverride = null,
        )
    }
}

/**
 * Lookup keys for seasonCounts, in the order the bars are drawn.
 */
private val SEASON_ORDER = listOf("spring", "summer", "autumn", "winter")

// Groups thousands with dots instead of commas.
private fun formatCountLabel(v: Float): String =
    String.format("%,d", v.toLong()).replace(',', '.')

/**
 * Seven bars for keys 0 to 6, each with the label at the same index. An absent day counts as 0,
 * and with 7 entries the values show above the bars.
 */
@Composable
private fun LazyItemScope.weekdayBarsItem(
    colors: MpdPalette,
    weekdayLabels: List<String>,
    stats: StatsResponse,
) {
    BarCard(
        stringResource(Res.string.stats_weekdays),
        (0..6).map { w -> weekdayLabels[w] to (stats.weekdayCounts[w.toString()] ?: 0L).toFloat() },
        colors.blueMid,
        labelEvery = 1,
    )
}

/**
 * 24 bars for hours 0 to 23, which is too many for value labels; labelEvery 6 labels only 0, 6, 12
 * and 18.
 */
@Composable
private fun LazyItemScope.hourBarsItem(
    stats: StatsResponse,
    colors: MpdPalette,
) {
    BarCard(
        stringResource(Res.string.stats_hours),
        (0..23).map { h -> h.toString() to (stats.hourCounts[h.toString()] ?: 0L).toFloat() },
        colors.blue,
        labelEvery = 6,
    )
}

// Groups thousands with dots instead of commas.
private fun formatCount(v: Float): String =
    String.format("%,d", v.toLong()).replace(',', '.')

@Composable
private fun devicesContent(stats: StatsResponse) {
    // Keeps the eight devices with the highest counts, highest first. The formatter lambda is
    // remembered, so the same instance is passed on each recomposition.
    val top = stats.devices.entries
        .sortedByDescending { it.value }
        .take(8)
        .map { it.key to it.value.toFloat() }
    RankedBars(top, remember { { v: Float -> formatCount(v) } })
}

@Composable
private fun LazyItemScope.camerasItem(stats: StatsResponse) {
    StatCard(stringResource(Res.string.stats_cameras)) { devicesContent(stats) }
}

@Composable
private fun LazyItemScope.gpsBarsItem(
    stats: StatsResponse,
    colors: MpdPalette,
) {
    // maxOverride 100 makes the bar height the coverage percentage itself, e.g. 50 fills half the
    // column, and the trailing label reads "up to 100" whatever the data. Labels follow the same
    // 8- and 12-year thresholds as the yearly photo chart.
    val data = stats.gpsCoveragePct.toSortedMap()
    BarCard(
        stringResource(Res.string.stats_gps_per_year),
        data.map { (k, v) ->
            val label = if (data.size <= 8) k else k.takeLast(2)
            label to v.toFloat()
        },
        colors.gold,
        labelEvery = if (data.size <= 12) 1 else 5,
        maxOverride = 100f,
    )
}

@Composable
private fun LazyItemScope.filesizeBarsItem(
    stats: StatsResponse,
    colors: MpdPalette,
) {
    // Average file size per year in MB, scaled against the largest year since no override is
    // given.
    val data = stats.avgFilesizeMbPerYear.toSortedMap()
    BarCard(
        stringResource(Res.string.stats_filesize_per_year),
        data.map { (k, v) ->
            val label = if (data.size <= 8) k else k.takeLast(2)
            label to v.toFloat()
        },
        colors.blueMid,
        labelEvery = if (data.size <= 12) 1 else 5,
    )
}

@Composable
private fun LazyItemScope.storageBarsItem(
    stats: StatsResponse,
    colors: MpdPalette,
) {
    val data = stats.sizeMbPerYear.toSortedMap()
    BarCard(
        stringResource(Res.string.stats_storage_per_year),
        data.map { (k, v) ->
            val label = if (data.size <= 8) k else k.takeLast(2)
            // Converts MB to GB, e.g. 3072 MB becomes a bar of 3.0.
            label to (v / 1024.0).toFloat()
        },
        colors.blue,
        labelEvery = if (data.size <= 12) 1 else 5,
    )
}

@Composable
private fun TopAlbumsCard(stats: StatsResponse) {
    StatCard(title = stringResource(Res.string.stats_top_albums)) {
        // The ten albums with the most photos, largest first, with values shown as whole numbers.
        RankedBars(
            stats.albumsSummary.sortedByDescending { it.photoCount }.take(10)
                .map { it.name to it.photoCount.toFloat() },
            format = remember { { v: Float -> v.toInt().toString() } },
        )
    }
}

@Composable
private fun DiaryCard(text: TextStats) {
    StatCard(title = stringResource(Res.string.stats_diary_texts)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // The totals go through groupedInt for locale grouping, while the album count is
            // printed ungrouped.
            TextNumber(groupedInt(text.totalTextElements), stringResource(Res.string.stats_texts))
            TextNumber(groupedInt(text.totalWords), stringResource(Res.string.stats_words))
            TextNumber(text.totalAlbumsWithText.toString(), stringResource(Res.string.stats_albums_with_text))
        }
    }
}

@Composable
private fun WritingPerYearCard(text: TextStats, colors: MpdPalette) {
    // Entries keyed 0 are dropped before sorting, and if nothing is left the item renders nothing.
    // The conditions are written inversely to the other yearly charts but give the same
    // thresholds: more than 8 years get two-digit labels, and more than 12 get every fifth label.
    val perYear = text.perYear.filterKeys { it != "0" }.toSortedMap()
    if (perYear.isNotEmpty()) {
        BarCard(
            title = stringResource(Res.string.stats_writing_per_year),
            entries = perYear.map { (y, a) -> (if (perYear.size > 8) y.takeLast(2) else y) to a.words.toFloat() },
            barColor = colors.gold,
            labelEvery = if (perYear.size > 12) 5 else 1,
        )
    }
}

// Maps diary style keys to their display labels; keys without a label are shown as-is.
private val STYLE_LABELS: Map<String, StringResource> = mapOf(
    "default" to Res.string.stats_style_default,
    "info"    to Res.string.stats_style_info,
    "quote"   to Res.string.stats_style_quote,
    "note"    to Res.string.stats_style_note,
    "heading" to Res.string.stats_style_heading,
)

@Composable
private fun styleCountsSection(text: TextStats, item: LazyItemScope) {
    StatCard(stringResource(Res.string.stats_text_styles)) {
        // Labels are resolved inside the card content because stringResource needs a composable
        // context. Style keys missing from STYLE_LABELS fall back to the raw key, and the bars are
        // ordered by count, highest first.
        val labels = STYLE_LABELS.mapValues { stringResource(it.value) }
        val entries = text.styleCounts.entries
            .sortedByDescending { it.value }
            .map { (k, v) -> (labels[k] ?: k) to v.toFloat() }
        RankedBars(entries) { v -> v.toInt().toString() }
    }
}

@Composable
private fun diaryScoreSection(text: TextStats, item: LazyItemScope) {
    StatCard(stringResource(Res.string.stats_diary_score)) {
        // Entries keep the order of topByScore; an empty title falls back to the album name, and
        // scores print with two decimals.
        val entries = text.topByScore.map { (it.title.ifEmpty { it.album }) to it.score.toFloat() }
        RankedBars(entries) { v -> "%.2f".format(v) }
    }
}

@Composable
private fun tourYearsSection(tours: List<TourListEntry>, item: LazyItemScope) {
    // Draws nothing when no tour date yields a four-character year.
    TourYearStats(tours)
}

/**
 * Cards are appended in a fixed order. The summary, per-year, per-month, season, weekday and hour
 * items are always added and rely on BarCard's dash for empty data. The heatmap, cameras, GPS,
 * file size, storage and album cards are added only when their maps or lists are non-empty.
 */
private fun LazyListScope.statsItems(
    stats: StatsResponse,
    text: TextStats?,
    tours: List<TourListEntry>?,
    colors: MpdPalette,
    monthLetters: List<String>,
    seasonLabels: List<String>,
    weekdayLabels: List<String>
) {
    statsSummaryItem(stats, text)
    if (stats.photosPerYearMonth.isNotEmpty()) {
        statsHeatmapItem(stats)
    }
    statsYearBarItem(stats, colors)
    statsMonthBarItem(stats, colors, monthLetters)
    statsSeasonBarItem(stats, colors, seasonLabels)
    item { weekdayBarsItem(colors, weekdayLabels, stats) }
    item { hourBarsItem(stats, colors) }
    if (stats.devices.isNotEmpty()) item { camerasItem(stats) }
    if (stats.gpsCoveragePct.isNotEmpty()) item { gpsBarsItem(stats, colors) }
    if (stats.avgFilesizeMbPerYear.isNotEmpty()) item { filesizeBarsItem(stats, colors) }
    if (stats.sizeMbPerYear.isNotEmpty()) item { storageBarsItem(stats, colors) }
    if (stats.albumsSummary.isNotEmpty()) item { TopAlbumsCard(stats) }
    // The diary block needs at least one text element, and within it the style and score cards
    // also need their own data.
    if (text != null && text.totalTextElements > 0) {
        item { DiaryCard(text) }
        item { WritingPerYearCard(text, colors) }
        if (text.styleCounts.isNotEmpty()) item { styleCountsSection(text, this) }
        if (text.topByScore.isNotEmpty()) item { diaryScoreSection(text, this) }
    }
    // Tour stats per year
    if (tours != null && tours.isNotEmpty()) {
        // Added only for a non-null, non-empty tour list.
        item { tourYearsSection(tours, this) }
    }
}

/**
 * One row per year in the map's descending order: the year sits in a fixed 46 dp column, followed
 * by a summary per sport.
 */
@Composable
private fun TourYearRows(
    byYear: SortedMap<String, List<TourListEntry>>,
    colors: MpdPalette,
) {
    byYear.forEach { (year, trs) ->
        val bySport = trs.groupBy { it.sport.ifEmpty { "?" } }
        // Tours with an empty sport are grouped under ?, and sports are ordered by tour count and
        // joined with three spaces. Distances are summed with missing values as 0, e.g. hikes of
        // 5.2 and 7.9 km give 🚶 2 · 13 km, while a group with no distance shows only its count.
        val parts = bySport.entries
            .sortedByDescending { it.value.size }
            .joinToString("   ") { (sport, list) ->
                val km = list.sumOf { it.dist ?: 0.0 }
                // Unknown sport names, including ?, get the compass icon.
                val icon = when (sport) {
                    "hike", "hiking", "walk" -> "🚶"
                    "run", "running" -> "🏃"
                    "bike", "cycling" -> "🚴"
                    else -> "🧭"
                }
                if (km > 0) "$icon ${list.size} · ${"%.0f".format(km)} km" else "$icon ${list.size}"
            }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(year, Modifier.width(46.dp), color = colors.muted, fontSize = 13.sp)
            Text(parts, color = colors.text, fontSize = 13.sp)
        }
    }
}

/**
 * Splits the canvas into 12 columns and one row per year; since the canvas is rowH × years.size
 * tall, each row is rowH high. Every cell is inset by 1 px on each side, leaving 2 px gaps, and
 * months with no photos stay blank.
 */
private fun DrawScope.drawMonthYearCells(
    years: List<String>,
    stats: StatsResponse,
    max: Long,
    cellColor: Color,
) {
    val cw = size.width / 12f
    val ch = size.height / years.size
    years.forEachIndexed { yi, y ->
        val row = stats.photosPerYearMonth[y] ?: emptyMap()
        for (m in 1..12) {
            val v = row[m.toString()] ?: 0L
            if (v <= 0L) continue
            // Opacity grows with the month's count relative to the largest count
            val alpha = (0.15f + 0.85f * (v.toFloat() / max.toFloat()))
            // Alpha runs from just above 0.15 for the smallest non-zero count up to 1.0 at max;
            // with max 200, a month of 100 gives 0.15 + 0.85 × 0.5 = 0.575.
            drawRoundRect(
                color = cellColor.copy(alpha = alpha),
                topLeft = Offset((m - 1) * cw + 1f, yi * ch + 1f),
                size = Size(cw - 2f, ch - 2f),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
    }
}

// Monthly heatmap: a column of year labels beside a grid whose top row holds the
// month letters and whose body is a canvas drawn by drawMonthYearCells.
@Composable
private fun MonthYearHeatmap(years: List<String>, c: MpdPalette, stats: StatsResponse, max: Long, cellColor: Color) {
    // The year column is padded at the top by one row, so its labels line up with the canvas rows
    // under the month-letter header, and both use the same rowH.
    val rowH = 16.dp
    Row {
        Column(Modifier.padding(top = rowH, end = 8.dp)) {
            for (y in years) Box(Modifier.height(rowH), contentAlignment = Alignment.CenterStart) { Text(y, color = c.muted, fontSize = 9.sp) }
        }
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth().height(rowH)) {
                // Month letters sit in equal-weight boxes that match the canvas's twelve columns.
                for (m in stringArrayResource(Res.array.stats_month_letters)) Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { Text(m, color = c.muted, fontSize = 9.sp) }
            }
            Canvas(Modifier.fillMaxWidth().height(rowH * years.size)) {
                drawMonthYearCells(years, stats, max, cellColor)
            }
        }
    }
}
