/*
 * Renders one year block of memories in one of two layouts chosen by pinnwand: a pinboard style
 * with the heading on a note and overlapping cards, or a plain padded column. Both layouts share
 * the heading lambda, the year line, a photo row filled by memoryYearRowContent, and an optional
 * tappable "+n more" line.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MemoriesResponse
import de.mivano.mpd.api.MemoryYear
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.memories_more
import de.mivano.mpd.shared.res.timeline_years_ago
import org.jetbrains.compose.resources.pluralStringResource

/** Kopf (Jahr), Foto-Reihe und „+n weitere" – gemeinsamer Inhalt von Karte und Notizzettel. */
@Composable
internal fun MemoryYearContent(
    pinnwand: Boolean,
    block: MemoryYear,
    pin: PinboardColors,
    kompakt: Boolean,
    vm: AppViewModel,
    imageLoader: ImageLoader,
    data: MemoriesResponse,
) {
    Column(modifier = Modifier.padding(bottom = 26.dp)) {
        // The heading is a lambda so both branches place the same label, once inside Notizzettel's
        // content and once directly in the column.
        val jahrText: @Composable () -> Unit = { MemoryYearLabel(block, pinnwand, pin, kompakt) }
        if (pinnwand) {
            Notizzettel { jahrText() }
            // On the pinboard this line carries its own 26dp start indent, while the other branch
            // gets its indent from the surrounding 22dp column padding.
            Text(
                text = block.year.toString(),
                color = pin.inkLight,
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                modifier = Modifier.padding(start = 26.dp, top = 4.dp),
            )
        } else {
            Column(modifier = Modifier.padding(horizontal = 22.dp)) {
                jahrText()
                Text(
                    text = block.year.toString(),
                    color = pin.inkLight,
                    fontSize = 13.sp,
                    fontStyle = FontStyle.Italic,
                )
            }
        }

        LazyRow(
            contentPadding = PaddingValues(
                horizontal = 14.dp,
                vertical = if (pinnwand) 20.dp else 14.dp,
            ),
            horizontalArrangement = if (pinnwand && !kompakt) {
                // Negativer Abstand: die Karten überlappen sich.
                Arrangement.spacedBy((-12).dp)
            } else Arrangement.spacedBy(0.dp),
        ) {
            memoryYearRowContent(block, vm, imageLoader, pin, pinnwand, data)
        }

        // rest counts photos missing from the row, for example total 9 with 6 photos gives 3, used
        // as both plural quantity and number.
        val rest = block.total - block.photos.size
        if (rest > 0) {
            // first() throws on an empty list, so this branch relies on a block with a positive
            // rest also holding at least one photo.
            val erstes = block.photos.first()
            Text(
                text = pluralStringResource(Res.plurals.memories_more, rest, rest),
                color = pin.inkLight,
                fontFamily = Handwriting,
                fontSize = 20.sp,
                modifier = Modifier
                    .padding(start = 22.dp)
                    .clickable(onClick = openFirstMemoryAction(vm, erstes))
                    .padding(vertical = 4.dp),
            )
        }
    }
}

/** Überschrift eines Jahresblocks: „vor n Jahren" in Handschrift, auf dem Notizzettel dunkel. */
@Composable
internal fun MemoryYearLabel(block: MemoryYear, pinnwand: Boolean, pin: PinboardColors, kompakt: Boolean) {
    // yearsAgo both selects the plural form and fills the number in it.
    Text(
        pluralStringResource(Res.plurals.timeline_years_ago, block.yearsAgo, block.yearsAgo),
        color = if (pinnwand) Color(0xFF2C2416) else pin.ink,
        fontSize = if (kompakt) 22.sp else 28.sp,
        fontWeight = FontWeight.Bold, fontFamily = Handwriting,
    )
}
