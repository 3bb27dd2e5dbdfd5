/*
 * Draws a titled bar chart in Compose. It has an optional row of compact value numbers, a 120 dp
 * canvas with five grid lines and one bar per entry scaled against a shared maximum, and a label
 * row. All three parts split the width into equal weighted slots per entry, so numbers, bars and
 * labels line up.
 */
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.ui.theme.MpdTheme

@Composable
private fun BarCard(
    title: String,
    entries: List<Pair<String, Float>>,
    barColor: Color,
    labelEvery: Int = 1,
    /**
     * Explizites Y-Maximum. `null` = automatisch vom Datenmaximum (mit Minimum 1).
     * z. B. 100f für Prozent-Diagramme, damit die Skala von 0–100 % feststeht.
     */
    maxOverride: Float? = null,
) {
    val colors = MpdTheme.colors
    val dataMax = entries.maxOfOrNull { it.second } ?: 0f
    // Without an override the scale is at least 1, so empty or all-zero data draws flat bars. For
    // example, values 2 and 4 give a max of 4, so the bars fill half and all of the height.
    val max = maxOverride ?: maxOf(dataMax, 1f)
    // Wertzahlen nur, wenn jede Beschriftung gezeigt wird
    val showValues = labelEvery == 1
    Column(Modifier.fillMaxWidth()) {
        Text(title)
        if (showValues) {
            // Wertzahlen als eigene Zeile über dem Diagramm
            Row(Modifier.fillMaxWidth().padding(bottom = 2.dp)) {
                entries.forEach { (_, v) ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // Values of zero or below still get an empty weighted Box, so the slots
                        // stay aligned with the bars.
                        if (v > 0f) {
                            Text(shortNum(v), color = colors.muted, fontSize = 9.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
        val gridColor = colors.border.copy(alpha = 0.6f)
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            val w = size.width
            val h = size.height
            // Rasterlinien bei 0/25/50/75/100 %
            for (i in 0..4) {
                // At i = 0 the line sits at the bottom (y = h), and at i = 4 it sits at the top (y
                // = 0).
                val y = h * (1f - i / 4f)
                drawLine(gridColor, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            }
            // Ein Balken je Eintrag, relativ zum Maximum
            val n = entries.size.coerceAtLeast(1)
            // Each bar takes 70% of its slot. For example, with w = 300 and n = 10 the bars are 21
            // px wide, centred at 15, 45, 75 and so on.
            val barW = (w / n) * 0.7f
            entries.forEachIndexed { i, e ->
                val xFrac = (i + 0.5f) / n
                val cx = w * xFrac
                val top = h * (1f - e.second / max)
                drawRect(
                    color = barColor,
                    topLeft = Offset(cx - barW / 2, top),
                    size = Size(barW, h - top),
                )
            }
        }
        // Beschriftung nur für jeden labelEvery-ten Eintrag
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            entries.forEachIndexed { i, (label, _) ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // labelEvery must be positive, since i % 0 throws. With 3, labels appear at
                    // indices 0, 3, 6 and so on.
                    if (i % labelEvery == 0) {
                        Text(label, color = colors.muted, fontSize = 9.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** Kompakte Zahlen-Darstellung (28.4 → "28", 1234 → "1k", 1500000 → "1,5M"). */
private fun shortNum(v: Float): String {
    val a = kotlin.math.abs(v)
    return when {
        // 1500000 gives "1,5M" and 1234 gives "1k"; the dot is swapped for a comma.
        a >= 1_000_000f -> "${"%.1f".format(v / 1_000_000f).replace('.', ',')}M"
        a >= 1_000f -> "${"%.0f".format(v / 1_000f)}k"
        a >= 100f -> v.toInt().toString()
        a >= 10f -> v.toInt().toString()
        // 3.0 gives "3", while 2.5 gives "2,5".
        a >= 1f -> if (v % 1f == 0f) v.toInt().toString() else "%.1f".format(v).replace('.', ',')
        else -> "%.1f".format(v).replace('.', ',')
    }
}
