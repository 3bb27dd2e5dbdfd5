/*
 * Renders the entries of a two-level picker: a list of albums and a grid of one album's
 * thumbnails. Each `invoke` overload casts `items[index]` to its expected type, and the scope type
 * alone chooses which overload runs. Both read one shared selection set of (album name, file)
 * pairs, and only the grid tile writes it. Tapping an album row sets `browsing`, which the grid
 * tiles then need non-null to build keys and thumbnail paths. Tapping a tile flips that tile's
 * pair in the set.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.PdxElement
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.mixed_selected
import org.jetbrains.compose.resources.stringResource

/**
 * Holds no state of its own. The two `MutableState` fields are shared with the caller, so writes
 * here reach whoever else reads them, and `items` must hold the type each overload casts to or the
 * cast throws `ClassCastException`.
 */
class MixedPickerItemContent(
    private val items: List<Any?>,
    private val selection: MutableState<Set<Pair<String, String>>>,
    private val browsing: MutableState<AlbumSummary?>,
    private val vm: AppViewModel,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val a = items[index] as AlbumSummary
        // Number of selected entries that belong to this album
        val selCount = selection.value.count { it.first == a.name }
        // The click handler is remembered per album, so recomposition reuses the same
        // `MixedPickerBrowseClick` until the row's album changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = remember(a) { MixedPickerBrowseClick(a, browsing) })
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank title, whether empty or only spaces, falls back to the album name.
            Text(
                text = a.title.ifBlank { a.name },
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The badge appears only when the count is positive. For example, a selection of
            // {("A","x"), ("A","y"), ("B","z")} makes album "A" show 2 and album "C" show nothing.
            if (selCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(selCount.toString(), color = MpdGoldLt, fontSize = 12.sp)
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        MpdIcons.check,
                        contentDescription = stringResource(Res.string.mixed_selected),
                        tint = MpdGoldLt,
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
    }

    /**
     * `itemContent` for the picker grid: a square thumbnail tile of the browsed album's element.
     * Tapping a tile flips its (album name, file) key inside [selection]; selected tiles get a
     * tinted overlay with a check mark.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val p = items[index] as PdxElement
        // Both `!!` throw `NullPointerException` if no album is being browsed or the element has
        // no file, so tiles must only be shown after a row click has set `browsing`.
        val key = browsing.value!!.name to p.file!!
        val selected = key in selection.value
        // `selected` is part of the remember key because the lambda captures it. A lambda kept
        // from before the toggle would repeat the same add or remove instead of flipping.
        val onClick = remember(selected, key) {
            {
                // `Set` plus and minus build a new set. Assigning it replaces the state value, and
                // adding a pair that is already present leaves the set unchanged.
                selection.value = if (selected) selection.value - key else selection.value + key
            }
        }
        Box(
            Modifier
                .padding(3.dp)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            // The element's own small-thumbnail path wins. If it is null, a path is built from the
            // browsed album's space, name and file with size "sm", and either path is appended to
            // `vm.baseUrl`.
            AsyncImage(
                model = vm.baseUrl + (p.thumbnails?.sm
                    ?: MpdApi.thumbnailPath(
                        browsing.value!!.space,
                        browsing.value!!.name,
                        p.file,
                        "sm"
                    )),
                contentDescription = p.file,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The overlay is declared after the image, so `Box` draws it on top and it covers the
            // whole tile.
            if (selected) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x662E75B6)),
                    contentAlignment = Alignment.TopEnd
                ) {
                    Icon(
                        imageVector = MpdIcons.check,
                        contentDescription = stringResource(Res.string.mixed_selected),
                        modifier = Modifier
                            .padding(4.dp)
                            .size(22.dp)
                            .background(PinBlue, CircleShape)
                            .padding(4.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/** Öffnet das angetippte Album im Picker. */
class MixedPickerBrowseClick(private val a: AlbumSummary, private val browsing: MutableState<AlbumSummary?>) : () -> Unit {
    /**
     * This assignment is what gives the grid overload a non-null `browsing.value` for its keys and
     * thumbnail paths.
     */
    override fun invoke() { browsing.value = a }
}
