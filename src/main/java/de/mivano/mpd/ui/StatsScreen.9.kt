package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TextStats
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_diary_score
import de.mivano.mpd.shared.res.stats_text_styles
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Maps diary style keys to their display labels; keys without a label are shown as-is.
private val STYLE_LABELS: Map<String, StringResource> = emptyMap()

@Composable
private fun styleCountsSection(text: TextStats, item: LazyItemScope) {
    StatCard(stringResource(Res.string.stats_text_styles)) {
        // stringResource is composable, so labels are resolved inside the card content. Any style
        // key missing from this map falls back to its raw key below.
        val labels = STYLE_LABELS.mapValues { stringResource(it.value) }
        // Highest count first. The sort is stable, so tied counts keep the map's iteration order.
        val entries = text.styleCounts.entries
            .sortedByDescending { it.value }
            .map { (k, v) -> (labels[k] ?: k) to v.toFloat() }
        // Counts become Float only to fit RankedBars. toInt turns them back into whole numbers for
        // display; Float holds integers exactly up to 2^24.
        RankedBars(entries) { v -> v.toInt().toString() }
    }
}

@Composable
private fun diaryScoreSection(text: TextStats, item: LazyItemScope) {
    StatCard(stringResource(Res.string.stats_diary_score)) {
        // Only an empty title falls back to the album name; a blank title is kept.
        val entries = text.topByScore.map { (it.title.ifEmpty { it.album }) to it.score.toFloat() }
        // String.format uses the default locale, so 0.5 may show as "0,50".
        RankedBars(entries) { v -> "%.2f".format(v) }
    }
}

@Composable
private fun tourYearsSection(tours: List<TourYearBucket>, item: LazyItemScope) {
    TourYearStats(tours)
}

private fun LazyListScope.statsItems(
    stats: StatsResponse,
    text: TextStats?,
    tours: List<TourYearBucket>?,
    colors: MpdPalette,
    monthLetters: List<String>,
    seasonLabels: List<String>,
    weekdayLabels: List<String>
) {
    item { overviewSection(stats, text, this) }
    if (stats.photosPerYearMonth.isNotEmpty()) {
        item { photosPerYearSection(stats, this) }
    }
    item { photosPerMonthSection(stats, colors, this) }
    item { monthLettersSection(colors, monthLetters, stats, this) }
    item { seasonSection(colors, seasonLabels, stats, this) }
    item { weekdaySection(colors, weekdayLabels, stats, this) }
    item { timeOfDaySection(colors, stats, this) }
    if (stats.devices.isNotEmpty()) item { devicesSection(stats, this) }
    if (stats.gpsCoveragePct.isNotEmpty()) item { gpsSection(stats, colors, this) }
    if (stats.avgFilesizeMbPerYear.isNotEmpty()) item { avgFilesizeSection(stats, colors, this) }
    if (stats.sizeMbPerYear.isNotEmpty()) item { sizeSection(stats, colors, this) }
    if (stats.albumsSummary.isNotEmpty()) item { albumsSection(stats, this) }
    // Text cards appear only for loaded text with at least one element. Style and score cards are
    // also skipped when their lists are empty.
    if (text != null && text.totalTextElements > 0) {
        item { textSection(text, this) }
        item { textColorsSection(text, colors, this) }
        if (text.styleCounts.isNotEmpty()) item { styleCountsSection(text, this) }
        if (text.topByScore.isNotEmpty()) item { diaryScoreSection(text, this) }
    }
    // Tour stats per year
    if (tours != null && tours.isNotEmpty()) {
        item { tourYearsSection(tours, this) }
    }
}
