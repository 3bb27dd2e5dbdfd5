/*
 * Renders one tappable row of a lazy tour list. It takes the entry at the given index and
 * highlights it when its filename matches the selected entry. It shows a date heading, the label
 * and whichever optional stats are present, and reports a click through onSelect.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.ui.theme.MpdPalette

@Composable
fun LazyItemScope.TourListItem(
    items: List<TourListEntry>,
    index: Int,
    selected: TourListEntry?,
    onSelect: (TourListEntry) -> Unit,
    colors: MpdPalette
) { 
    // An index outside items throws, so callers must pass an index within the list.
    val t = items[index]
    // Selection is matched by filename rather than by instance, so an entry with the same filename
    // still highlights after the list is rebuilt.
    val isSel = t.filename == selected?.filename
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onSelect(t) }
                    .background(if (isSel) colors.bluePale else Color.Transparent)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                val dateDisp = formatTourDate(t.date)
                // When the formatted date is empty, the filename serves as the heading.
                Text(dateDisp.ifEmpty { t.filename }, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(t.label, color = colors.muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each stat appears only when non-null, and spacedBy spaces only the children
                    // that are actually emitted.
                    t.dist?.let   { Text("📍 $it km", color = StartGruen, fontSize = 11.sp) }
                    t.duration?.let     { Text("⏱ $it", color = colors.muted, fontSize = 11.sp) }
                    t.hrAvg?.let        { Text("♥ Ø$it", color = colors.muted, fontSize = 11.sp) }
                    t.sizeKb?.let       { Text("$it KB",             color = colors.muted.copy(alpha = 0.5f), fontSize = 11.sp) }
                }
            }
}
