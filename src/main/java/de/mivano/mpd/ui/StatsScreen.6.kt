package de.mivano.mpd.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TextStats
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_per_month
import de.mivano.mpd.shared.res.stats_per_year
import de.mivano.mpd.shared.res.stats_period
import de.mivano.mpd.shared.res.stats_photos
import de.mivano.mpd.shared.res.stats_seasons
import de.mivano.mpd.shared.res.stats_storage
import de.mivano.mpd.shared.res.stats_words
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.stringResource

// Summary header: photo count, storage size, covered year range and, if present, word count.
private fun LazyListScope.statsSummaryItem(stats: StatsResponse, text: TextStats?) {
    item {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Year keys are strings; any that don't parse as an integer are dropped, and the
            // period is shown only if at least one parses.
            val years = stats.photosPerYear.keys.mapNotNull { it.toIntOrNull() }
            HeaderNumber(MpdIcons.camera, groupedInt(stats.totalPhotos), stringResource(Res.string.stats_photos))
            // Sizes of 1024 MB or more show in GB with one decimal, e.g. 1536 MB gives "1.5 GB";
            // smaller sizes show as whole MB.
            val sizeLabel = if (stats.totalSizeMb >= 1024.0) "%.1f GB".format(stats.totalSizeMb / 1024.0) else "%.0f MB".format(stats.totalSizeMb)
            HeaderNumber(MpdIcons.storage, sizeLabel, stringResource(Res.string.stats_storage))
            if (years.isNotEmpty()) HeaderNumber(MpdIcons.calendar, "${years.min()}–${years.max()}", stringResource(Res.string.stats_period))
            if (text != null && text.totalTextElements > 0L)
                HeaderNumber(MpdIcons.pencil, groupedInt(text.totalWords), stringResource(Res.string.stats_words))
        }
    }
}

private fun LazyListScope.statsHeatmapItem(stats: StatsResponse) {
    item { MonthYearHeatmap(stats) }
}

private fun LazyListScope.statsYearBarItem(
    stats: StatsResponse, colors: MpdPalette,
) {
    item {
        // Keys are strings, so the order is lexicographic, which matches numeric order only while
        // all years have the same digit count.
        val years = stats.photosPerYear.toSortedMap()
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
        BarCard(
            title = stringResource(Res.string.stats_seasons), barColor = colors.gold,
            entries = SEASON_ORDER.mapIndexed { i, k -> (seasonLabels[i] to (stats.seasonCounts[k] ?: 0L).toFloat()) },
            labelEvery = 1, maxOverride = null,
        )
    }
}

private val SEASON_ORDER = listOf("spring", "summer", "autumn", "winter")
