package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.ui.theme.Mpd

/**
 * Boxed stat tile: the value sits over a smaller muted label on a rounded surface background.
 */
@Composable
private fun HeaderNumber(icon: ImageVector, value: String, label: String) {
    val c = Mpd.colors
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The trailing positional 6.dp compiles only while iconSize stays IconLabel's sixth
        // parameter.
        IconLabel(icon, value, c.text, 15.sp, FontWeight.Bold, iconSize = 16.dp, 6.dp)
        Text(label, color = c.muted, fontSize = 11.sp)
    }
}

/**
 * Unboxed, iconless variant whose value is larger, 17sp against the tile's 15sp.
 */
@Composable
private fun TextNumber(value: String, label: String) {
    val c = Mpd.colors
    Column {
        Text(value, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = c.muted, fontSize = 11.sp)
    }
}
