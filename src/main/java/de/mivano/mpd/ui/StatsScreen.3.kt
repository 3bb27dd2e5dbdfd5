package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.ui.theme.Mpd

/** A simple horizontal ranked-bar block for a top-list. */
@Composable
private fun RankedBars(entries: List<Pair<String, Float>>, format: (Float) -> String) {
    val m = Mpd.colors
    // An empty list draws nothing. The floor of 0.001 avoids dividing by zero when every value is
    // zero or negative; those rows then fall to the 2% minimum bar.
    val max = entries.maxOfOrNull { it.second }?.coerceAtLeast(0.001f) ?: return
    entries.forEach { (name, value) ->
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label gets 1.1 shares of the free width against the bar's 1.
            Text(name, color = m.text, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1.1f))
            Box(modifier = Modifier.weight(1f).height(8.dp)) {
                // Bar width relative to the largest value, with a small minimum so it stays visible
                Box(
                    modifier = Modifier
                        .fillMaxWidth((value / max).coerceIn(0.02f, 1f))
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(m.blue),
                )
            }
            // The fixed 52dp width gives every row the same bar length, whatever the formatted
            // text's length.
            Text(
                format(value),
                color = m.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 10.dp).width(52.dp),
            )
        }
    }
}
