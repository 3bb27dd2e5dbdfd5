/*
 * Draws a small statistics bar chart on a Compose canvas, with muted placeholder text for when
 * there is nothing to chart. drawBars scales each value against the caller's max, then paints grid
 * lines, gradient bars and a bottom border in that order.
 */
package de.mivano.mpd.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_no_data
import de.mivano.mpd.ui.theme.MpdPalette
import org.jetbrains.compose.resources.stringResource

@Composable
private fun noDataText(c: MpdPalette) {
    Text(
        text = stringResource(Res.string.stats_no_data),
        color = c.muted,
        fontSize = 13.sp,
    )
}

private fun DrawScope.drawBars(
    c: MpdPalette,
    data: List<Pair<String, Float>>,
    max: Float,
    barColor: Color,
    gridColor: Color,
) {
    // Hintergrund-Grid (4 Linien)
    (listOf(0.25f, 0.5f, 0.75f, 1.0f)).forEach { frac ->
        val y = size.height * (1f - frac)
        drawLine(
            color = gridColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
    }

    // Width left after the gaps between bars, split evenly: 300px wide, 3dp as 6px, 5 bars gives
    // (300 - 24) / 5 = 55.2px.
    val barW = (size.width - 3f.dp.toPx() * (data.size - 1)) / data.size
    val gap = 3f.dp.toPx()

    data.forEachIndexed { i, (_, v) ->
        val frac = (v / max).coerceIn(0f, 1f)
        val barH = frac * size.height
        // Bars with zero height are skipped, so nothing is drawn for them.
        if (barH <= 0f) return@forEachIndexed
        val x = i * (barW + gap)
        drawRoundRect(
            brush = Brush.verticalGradient(
                colors = listOf(barColor, barColor.copy(alpha = 0.55f)),
                startY = size.height - barH,
                endY = size.height,
            ),
            topLeft = Offset(x, size.height - barH),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(3f.dp.toPx()),
        )
    }

    // Trennlinie unten
    drawLine(
        color = c.border,
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 1.5f,
    )
}
