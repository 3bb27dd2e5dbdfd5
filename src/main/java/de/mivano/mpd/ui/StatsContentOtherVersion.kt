/*
 * Turns a statistics response into one vertically scrolling list of chart cards, shown in a fixed
 * order: categories, photos per year, photos per month with a month-year heatmap, seasons,
 * weekdays and, if given, tours per year. Each section checks its own collection and is left out
 * when that collection is empty. The theme colors and the three label arrays are read once at the
 * top and passed down to the charts that need them.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TextStats
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_categories
import de.mivano.mpd.shared.res.stats_month_letters
import de.mivano.mpd.shared.res.stats_month_year
import de.mivano.mpd.shared.res.stats_photos_per_month
import de.mivano.mpd.shared.res.stats_photos_per_year
import de.mivano.mpd.shared.res.stats_season_labels
import de.mivano.mpd.shared.res.stats_seasonal
import de.mivano.mpd.shared.res.stats_tours_per_year
import de.mivano.mpd.shared.res.stats_weekday
import de.mivano.mpd.shared.res.stats_weekday_labels
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

/**
 * Render a StatsResponse as a scrolling list of cards.
 *
 * Empty sections are skipped.
 */
@Composable
private fun StatsContent(stats: StatsResponse, text: TextStats, tours: List<TourListEntry>? = null) {
    // Read once here so every chart in the list uses the same theme colors.
    val colors = Mpd.colors
    // Month/season/weekday names from compose resources (language-resolved).
    val monthLetters = stringArrayResource(Res.array.stats_month_letters)
    val seasonLabels = stringArrayResource(Res.array.stats_season_labels)
    val weekdayLabels = stringArrayResource(Res.array.stats_weekday_labels)
    // The bottom padding of 28 dp is larger than the top padding, so the last card sits clear of
    // the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The trailing text shows the overall photo count, not the sum of the categories drawn in
        // the donut.
        if (stats.categories.isNotEmpty()) {
            item {
                StatCard(
                    title = stringResource(Res.string.stats_categories),
                    trailing = "${stats.totalPhotos} total",
                ) { CategoryDonut(stats.categories, colors) }
            }
        }

        if (stats.photosPerYear.isNotEmpty()) {
            item {
                StatCard(
                    title = stringResource(Res.string.stats_photos_per_year),
                    trailing = "Ø ${formatTwoDecimals(stats.photosPerYearAvg.toDouble())} / year",
                ) { YearStepChart(stats, colors) }
            }
        }

        if (stats.photosPerMonth.isNotEmpty()) {
            item {
                StatCard(
                    title = stringResource(Res.string.stats_photos_per_month),
                    trailing = "Ø ${formatTwoDecimals(stats.photosPerMonthAvg.toDouble())} / month",
                ) { MonthHistogram(stats, colors, monthLetters) }
            }
            // The heatmap has no card around it but sits under the same check as the histogram, so
            // the two appear together or not at all.
            item { MonthYearHeatmap(stats) }
        }

        if (stats.photosPerSeason.isNotEmpty()) {
            item {
                StatCard(title = stringResource(Res.string.stats_seasonal)) { SeasonLegend(stats, colors, seasonLabels) }
            }
        }

        if (stats.photosPerWeekday.isNotEmpty()) {
            item {
                StatCard(title = stringResource(Res.string.stats_weekday)) { WeekdayBars(stats, colors, weekdayLabels) }
            }
        }

        // One check covers both the default null and an empty tour list, and in both cases the
        // tour section is left out.
        if (!tours.isNullOrEmpty()) {
            item { TourYearStats(tours) }
        }
    }
}
