package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_cameras
import de.mivano.mpd.shared.res.stats_filesize_per_year
import de.mivano.mpd.shared.res.stats_gps_per_year
import de.mivano.mpd.shared.res.stats_hours
import de.mivano.mpd.shared.res.stats_storage_per_year
import de.mivano.mpd.shared.res.stats_weekdays
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.stringResource

// Groups thousands with dots instead of commas.
private fun formatCountLabel(v: Float): String =
    String.format("%,d", v.toLong()).replace(',', '.')

@Composable
private fun LazyItemScope.weekdayBarsItem(
    colors: MpdPalette,
    weekdayLabels: List<String>,
    stats: StatsResponse,
) {
    // Keys "0" to "6" index weekdayLabels, so it needs at least seven entries; missing days count
    // as zero.
    BarCard(
        stringResource(Res.string.stats_weekdays),
        (0..6).map { w -> weekdayLabels[w] to (stats.weekdayCounts[w.toString()] ?: 0L).toFloat() },
        colors.blueMid,
        labelEvery = 1,
    )
}

@Composable
private fun LazyItemScope.hourBarsItem(
    stats: StatsResponse,
    colors: MpdPalette,
) {
    // Missing hours count as zero; only every sixth hour is labelled.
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
    // The sort is stable, so equal counts keep their map order before the top eight are cut.
    val top = stats.devices.entries
        .sortedByDescending { it.value }
        .take(8)
        .map { it.key to it.value.toFloat() }
    // Remembering keeps the same formatter instance across recompositions.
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
    // Keys sort as strings, which matches numeric order only while they have equal length.
    val data = stats.gpsCoveragePct.toSortedMap()
    // Fixing the maximum at 100 keeps bars on a percentage scale instead of stretching to the
    // highest year. Above 8 keys only the last two characters are shown ("2019" becomes "19"), and
    // above 12 only every fifth label is drawn.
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
            // Megabytes become gigabytes here, so 2048 MB is drawn as 2.0.
            label to (v / 1024.0).toFloat()
        },
        colors.blue,
        labelEvery = if (data.size <= 12) 1 else 5,
    )
}
