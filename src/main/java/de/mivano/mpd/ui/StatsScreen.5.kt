package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.ui.theme.Mpd

// A titled surface card with an optional trailing label and a content slot.
@Composable
private fun StatCard(title: String, trailing: String? = null, content: @Composable () -> Unit) {
    val m = Mpd.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(m.surface).padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.Top) {
            // Weight makes the title fill the remaining width, pushing the trailing label to the
            // end.
            Text(title, color = m.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (trailing != null)
                Text(trailing, color = m.muted.copy(alpha = 0.7f), fontSize = 11.sp)
        }
        content()
    }
}

// Formats a number compactly, using a comma as the decimal separator.
private fun shortNum(v: Float): String = when {
    // Branches are checked largest first, so 12345 gives "12k" and 1500 gives "1,5k"; swapping
    // them would add a decimal to large values.
    v >= 10_000 -> "%.0fk".format(v / 1000f)
    v >= 1000   -> "%.1fk".format(v / 1000f).replace('.', ',')
    v >= 10     -> "%.0f".format(v)
    // Whole values below 10 drop the decimal, so 3 gives "3" and 2.5 gives "2,5".
    v == v.toLong().toFloat() -> "%.0f".format(v)
    else -> "%.1f".format(v).replace('.', ',')
}
