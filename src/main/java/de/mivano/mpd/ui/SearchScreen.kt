/*
 * Builds the search page from state held in vm.search. Each edit of the query field, the clear
 * icon and each scope chip all call vm.search.perform. The area below the chips then shows one of
 * five things: the error, a progress view, a hint, a no-results note, or a list of result cards.
 * Tapping a card passes its space, album and element id to vm.openAlbumFromSearch. The asTab flag
 * changes how the page behaves: as a full page it adds a back button, a BackHandler, system-bar
 * insets and focus on start, and as a tab it does none of these.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.SearchResult
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.search_building
import de.mivano.mpd.shared.res.search_clear
import de.mivano.mpd.shared.res.search_close
import de.mivano.mpd.shared.res.search_hint
import de.mivano.mpd.shared.res.search_no_results
import de.mivano.mpd.shared.res.search_placeholder
import de.mivano.mpd.shared.res.search_scope_all
import de.mivano.mpd.shared.res.search_scope_personal
import de.mivano.mpd.shared.res.search_scope_shared
import de.mivano.mpd.shared.res.search_type_album
import de.mivano.mpd.shared.res.search_type_heading
import de.mivano.mpd.shared.res.search_type_info
import de.mivano.mpd.shared.res.search_type_link
import de.mivano.mpd.shared.res.search_type_note
import de.mivano.mpd.shared.res.search_type_quote
import de.mivano.mpd.shared.res.search_type_text
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

/**
 * Suche mit Space-Filter (Alle/Gemeinsam/Persönlich); ein Treffer öffnet das passende Album.
 *
 * Mit [asTab] ohne Zurück-Button, BackHandler, System-Insets und automatischen Fokus.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SearchScreen(vm: AppViewModel, imageLoader: ImageLoader, asTab: Boolean = false) {
    val colors = Mpd.colors

    // Fullscreen: BackHandler schließt Suchseite (nicht als Tab-Variante)
    if (!asTab) {
        // The handler is registered only in full-page mode, so as a tab this screen does not take
        // the system back gesture.
        BackHandler { vm.search.open = false }
    }

    // Fullscreen: Tastatur sofort ins Suchfeld; als Tab kein automatischer Fokus.
    val requester = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the screen first composes, not on every recomposition,
    // so focus is requested once per opening. As a tab the effect still runs but does nothing.
    LaunchedEffect(Unit) { if (!asTab) requester.requestFocus() }

    // The status and navigation bar padding is added only in full-page mode; as a tab the Column
    // gets no inset padding here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .then(if (asTab) Modifier else Modifier.statusBarsPadding().navigationBarsPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Suchleiste
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!asTab) {
                // The close button sets the same flag as the back gesture, so both ways of leaving
                // end in the same state.
                BackButton(stringResource(Res.string.search_close)) { vm.search.open = false }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(colors.surface)
                    .padding(horizontal = 16.dp, vertical = 11.dp),
            ) {
                // Box stacks its children, so this placeholder is drawn under the text field and
                // shows only while the query is empty.
                if (vm.search.query.isEmpty()) {
                    Text(stringResource(Res.string.search_placeholder), color = colors.muted, fontSize = 16.sp)
                }
                // The field shows vm.search.query rather than its own local text. A keystroke
                // therefore appears only once perform has stored the new text in query.
                BasicTextField(
                    value = vm.search.query,
                    onValueChange = { vm.search.perform(it) },
                    modifier = Modifier.fillMaxWidth().focusRequester(requester),
                    textStyle = TextStyle(color = colors.text, fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.blue),
                )
            }
            // The clear icon appears only when there is text. It calls perform with an empty
            // string, which goes through the same path as deleting the text by hand.
            if (vm.search.query.isNotEmpty()) {
                Icon(
                    MpdIcons.cross, stringResource(Res.string.search_clear),
                    modifier = Modifier.clip(CircleShape)
                        .clickable { vm.search.perform("") }
                        .padding(horizontal = 12.dp, vertical = 4.dp).size(20.dp),
                    tint = colors.muted,
                )
            }
        }

        // Space-Filter
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These three keys are compared with vm.search.space in SearchChip, so they must match
            // the values that space holds.
            SearchChip(vm, "all", stringResource(Res.string.search_scope_all))
            SearchChip(vm, "shared", stringResource(Res.string.search_scope_shared))
            SearchChip(vm, "personal", stringResource(Res.string.search_scope_personal))
        }

        // Ergebnis-/Status-Bereich
        // Read once, so the list below shows the same results that chose its branch.
        val results = vm.search.results
        // The branches are checked in order. An error takes priority over the progress view, and
        // both take priority over the result states.
        when {
            vm.search.error != null -> CenterNote(vm.search.error.toString(), MpdRed)
            vm.search.building -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
                Text(
                    stringResource(Res.string.search_building),
                    modifier = Modifier.padding(top = 12.dp), color = colors.muted, fontSize = 14.sp,
                )
            }
            // A null result list shows the hint text. An empty list shows the no-results text
            // instead, so null and empty lead to different messages.
            results == null -> CenterNote(stringResource(Res.string.search_hint), colors.muted)
            results.isEmpty() -> CenterNote(stringResource(Res.string.search_no_results), colors.muted)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LazyColumn needs a unique key for each item. The key joins space, album, element
                // id (or the word album when there is none) and type. For example, space shared,
                // album x, no element and type album give "shared/x/album/album".
                items(results, key = { "${it.space}/${it.album}/${it.elementId ?: "album"}/${it.type}" }) { r ->
                    SearchResultCard(vm, r, imageLoader)
                }
            }
        }
    }
}

@Composable
private fun CenterNote(text: String, color: Color) {
    // Fills all the space left below the chips so that the single line of text sits in the middle
    // of it.
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = 14.sp)
    }
}

@Composable
private fun SearchChip(vm: AppViewModel, value: String, label: String) {
    val colors = Mpd.colors
    // A chip is highlighted when its key equals the current space. If space holds none of the
    // three keys, no chip is highlighted.
    val active = vm.search.space == value
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (active) colors.blue else colors.surface)
            .clickable {
                // The space is set before perform is called, so the repeated search with the
                // unchanged query already uses the new scope.
                vm.search.space = value
                vm.search.perform(vm.search.query)   // sofort neu laden
            }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (active) colors.textOnAccent else colors.text,
        fontSize = 13.sp,
    )
}

/** Ein Suchtreffer: Vorschaubild, Text-Ausschnitt, Album-Zeile und Typ-Pille. */
@Composable
private fun SearchResultCard(vm: AppViewModel, r: SearchResult, imageLoader: ImageLoader) {
    val colors = Mpd.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface)
            .clickable { vm.openAlbumFromSearch(r.space, r.album, r.elementId) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The context photo is preferred over the album thumbnail. When both are null, the book
        // icon tile is shown instead.
        val thumb = r.contextPhoto ?: r.thumbnail
        if (thumb != null) {
            // The image URL is the base URL followed by the small-size path that
            // MpdApi.thumbnailPath builds.
            AsyncImage(
                model = vm.baseUrl + MpdApi.thumbnailPath(r.space, r.album, thumb, "sm"),
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder tile has the same 56 dp size and corner rounding as the image, so
            // rows stay aligned whether or not they have a picture.
            Box(
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(colors.surfaceAlt),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    MpdIcons.book, stringResource(Res.string.search_type_album),
                    modifier = Modifier.size(22.dp), tint = colors.muted,
                )
            }
        }

        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            // The full text is used only when the snippet is an empty string.
            val text = r.snippet.ifEmpty { r.text }
            Text(
                text = highlightMatches(text, vm.search.query, colors.gold),
                color = colors.text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 3,
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    listOfNotNull(r.albumTitle, r.year?.toString()).joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    color = colors.muted, fontSize = 12.sp, maxLines = 1,
                )
                TypePill(r)
            }
        }
    }
}

/** Pille mit Treffertyp: Album / Link, sonst nach Stil (Info/Notiz/Zitat/Überschrift/Text). */
@Composable
private fun TypePill(r: SearchResult) {
    val colors = Mpd.colors
    // Type is checked first: album and link each have a fixed label. Any other type is labelled by
    // its style, and an unknown style falls back to the plain text label.
    val (label, bg) = when (r.type) {
        "album" -> stringResource(Res.string.search_type_album) to colors.blue
        "link" -> stringResource(Res.string.search_type_link) to colors.blueMid
        else -> when (r.style) {
            "info" -> stringResource(Res.string.search_type_info) to colors.blue
            "note" -> stringResource(Res.string.search_type_note) to colors.gold
            "quote" -> stringResource(Res.string.search_type_quote) to colors.muted
            "heading" -> stringResource(Res.string.search_type_heading) to colors.gold
            else -> stringResource(Res.string.search_type_text) to colors.muted
        }
    }
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg.copy(alpha = 0.15f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = bg, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Hebt Suchwort-Treffer (Wörter ab zwei Zeichen, ohne Beachtung von Groß/Klein)
 * fett in [color] hervor.
 */
private fun highlightMatches(
    text: String, query: String, color: Color,
): AnnotatedString {
    // The query is split on runs of whitespace, and words shorter than two characters are dropped.
    // For example, " a rom  x " becomes just ["rom"], and a blank query leaves no words.
    val words = query.trim().split(Regex("\\s+")).filter { it.length >= 2 }
    // With no usable word, the text is returned without any styling.
    if (words.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        // The text is added once. Each match then only adds a style over a range of indices, so
        // when ranges from different words overlap, the text is still not repeated.
        append(text)
        for (w in words) {
            var start = 0
            while (true) {
                // The search ignores case. For text "Roma rom" and the word rom, this finds index
                // 0 and then index 5, styling ranges 0 to 3 and 5 to 8.
                val idx = text.indexOf(w, start, ignoreCase = true)
                if (idx < 0) break
                addStyle(
                    SpanStyle(color = color, fontWeight = FontWeight.Bold),
                    idx, idx + w.length,
                )
                // Moving the start past the whole match stops the same word from matching
                // overlapping text. Because the word has at least two characters, the loop always
                // moves forward and ends.
                start = idx + w.length
            }
        }
    }
}
