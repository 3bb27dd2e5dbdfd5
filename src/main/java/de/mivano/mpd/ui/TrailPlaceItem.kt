/*
 * Renders one entry of a lazily built place list as a Compose row, reading the entry from the
 * shared list by position so the shown rank follows that position. A calendar date derived from
 * the optional last timestamp both enables clicking and fills the last-visit text. Whether the
 * place's own name is blank decides both the title fallback and the extra source line.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.api.TrailPlace
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.trails_place_unnamed
import de.mivano.mpd.ui.theme.MpdPalette
import java.time.LocalDate
import org.jetbrains.compose.resources.stringResource

// Eine Zeile der Ortsliste: Rang, Name, Statistik und ggf. Quelle.
// Antippen öffnet den Tag des letzten Besuchs, falls bekannt.
@Composable
internal fun LazyItemScope.TrailPlaceItem(
    items: List<TrailPlace>,
    index: Int,
    onOpenDay: (LocalDate) -> Unit,
    colors: MpdPalette,
    lastTemplate: String,
) {
    val p = items[index]
    val lastDay = p.lastTs?.let { localDateOf(it) }
    // Remembered per lastDay and onOpenDay, so recomposition reuses the same click handler unless
    // one of them changes.
    val clickable: () -> Unit = remember(lastDay, onOpenDay) {
        { lastDay?.let { onOpenDay(it) } }
    }
    // Clicking is disabled without a last date, so a tap never reaches the handler's empty branch.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = lastDay != null, onClick = clickable)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rank is one-based: index 0 shows "1".
        Text("${index + 1}", modifier = Modifier.width(26.dp), color = colors.muted, fontSize = 12.sp)
        Column(Modifier.weight(1f)) {
            val name = p.name
            // Falls back from a blank name to a non-blank city, then to the localized unnamed
            // label; a whitespace-only name counts as blank.
            Text(
                text = name.takeIf { it.isNotBlank() }
                    ?: p.city?.takeIf { it.isNotBlank() }
                    ?: stringResource(Res.string.trails_place_unnamed),
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = if (p.custom) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Yields for example "3× · <duration> · <last text>", where the last part appears only
            // with a timestamp.
            val stats = buildString {
                append("${p.n}×")
                append(" · ").append(humanDuration(p.seconds))
                p.lastTs?.let {
                    append(" · ").append(lastTemplate.format(localDateOf(it).format(DMY)))
                }
            }
            Text(stats, color = colors.muted, fontSize = 12.sp)
            // Ohne eigenen Namen die Quelle und Referenz des Ortes zeigen.
            if (name.isBlank()) {
                // Shown whenever the name is blank, even if the city supplied the title.
                Text(
                    "${sourceLabel(p.source)} · ${p.placeRef}",
                    color = colors.muted.copy(alpha = 0.6f),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
