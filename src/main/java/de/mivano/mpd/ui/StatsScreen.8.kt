package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TextStats
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_albums_with_text
import de.mivano.mpd.shared.res.stats_diary_texts
import de.mivano.mpd.shared.res.stats_texts
import de.mivano.mpd.shared.res.stats_top_albums
import de.mivano.mpd.shared.res.stats_words
import de.mivano.mpd.shared.res.stats_writing_per_year
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.stringResource

// This excerpt of the stats screen file holds the composables for the top albums,
// diary text totals and writing-per-year cards. The members it relies on, declared
// elsewhere in the file, are listed below.
// Used here, declared in other parts:
//   fun groupedInt(n: Long): String
//   @Composable fun RankedBars(entries: List<Pair<String, Float>>, format: (Float) -> String)
//   @Composable fun TextNumber(value: String, label: String)
//   @Composable fun StatCard(title: String, trailing: String?, content: @Composable () -> Unit)
//   @Composable fun BarCard(title: String, entries: List<Pair<String, Float>>, barColor: Color, labelEvery: Int, maxOverride: Float?)

@Composable
private fun TopAlbumsCard(stats: StatsResponse) {
    StatCard(title = stringResource(Res.string.stats_top_albums)) {
        // The ten albums with the most photos, highest first. Ties keep their input order because
        // the sort is stable.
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
            TextNumber(groupedInt(text.totalTextElements), stringResource(Res.string.stats_texts))
            TextNumber(groupedInt(text.totalWords), stringResource(Res.string.stats_words))
            TextNumber(text.totalAlbumsWithText.toString(), stringResource(Res.string.stats_albums_with_text))
        }
    }
}

@Composable
private fun WritingPerYearCard(text: TextStats, colors: MpdPalette) {
    // Entries keyed "0" are left out. Keys are sorted as strings, so years of equal length come
    // out in chronological order.
    val perYear = text.perYear.filterKeys { it != "0" }.toSortedMap()
    // When no year is left after filtering, the card is not shown at all.
    if (perYear.isNotEmpty()) {
        // Past 8 years the labels shrink to their last two characters ("2019" becomes "19"), and
        // past 12 the labelEvery value rises from 1 to 5.
        BarCard(
            title = stringResource(Res.string.stats_writing_per_year),
            entries = perYear.map { (y, a) -> (if (perYear.size > 8) y.takeLast(2) else y) to a.words.toFloat() },
            barColor = colors.gold,
            labelEvery = if (perYear.size > 12) 5 else 1,
        )
    }
}
