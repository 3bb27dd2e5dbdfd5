package de.mivano.mpd.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_month_letters
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.stringArrayResource

// Monthly heatmap: a column of year labels beside a grid whose top row holds the
// month letters and whose body is a canvas drawn by monthYearHeatmapCanvas:
//   private fun monthYearHeatmapCanvas(years: List<String>, stats: StatsResponse, max: Long, cellColor: Color, drawScope: DrawScope)
@Composable
private fun MonthYearHeatmap(years: List<String>, c: MpdPalette, stats: StatsResponse, max: Long, cellColor: Color) {
    // Labels, header and canvas rows all share this height, which keeps them aligned.
    val rowH = 16.dp
    Row {
        // Top padding of one row skips the month-letter header, so each year label lines up with
        // its canvas row.
        Column(Modifier.padding(top = rowH, end = 8.dp)) {
            for (y in years) Box(Modifier.height(rowH), contentAlignment = Alignment.CenterStart) { Text(y, color = c.muted, fontSize = 9.sp) }
        }
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth().height(rowH)) {
                // Equal weights give every month letter the same width.
                for (m in stringArrayResource(Res.array.stats_month_letters)) Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { Text(m, color = c.muted, fontSize = 9.sp) }
            }
            // One rowH per year keeps canvas rows level with the year labels; an empty years list
            // gives zero height.
            Canvas(Modifier.fillMaxWidth().height(rowH * years.size)) {
                monthYearHeatmapCanvas(years, stats, max, cellColor, this)
            }
        }
    }
}
