package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.StatsResponse
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.ui.theme.MpdPalette
import java.util.SortedMap

@Composable
private fun TourYearRows(
    byYear: SortedMap<String, List<TourListEntry>>,
    colors: MpdPalette,
) {
    byYear.forEach { (year, trs) ->
        val bySport = trs.groupBy { it.sport.ifEmpty { "?" } }
        val parts = bySport.entries
            .sortedByDescending { it.value.size }
            .joinToString("   ") { (sport, list) ->
                val km = list.sumOf { it.dist ?: 0.0 }
                val icon = when (sport) {
                    "hike", "hiking", "walk" -> "🚶"
                    "run", "running" -> "🏃"
                    "bike", "cycling" -> "🚴"
                    else -> "🧭"
                }
                // A null distance counts as 0, and the km part is left out when the total is 0.
                // For example, 3 rides totalling 42.6 km give "🚴 3 · 43 km".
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
            // Months are keyed by their unpadded number as a string, "1" to "12".
            val v = row[m.toString()] ?: 0L
            // Months with no photos stay undrawn, so even the faintest drawn cell (alpha near
            // 0.15) marks a non-zero month.
            if (v <= 0L) continue
            // Opacity grows with the month's count relative to the largest count
            val alpha = (0.15f + 0.85f * (v.toFloat() / max.toFloat()))
            drawRoundRect(
                color = cellColor.copy(alpha = alpha),
                topLeft = Offset((m - 1) * cw + 1f, yi * ch + 1f),
                size = Size(cw - 2f, ch - 2f),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
    }
}
