/*
 * Loads the album list and server settings through AppViewModel, filters the albums by the
 * selected space and sorts them by display title, then shows statistic pills, a spinner or error
 * text, and an adaptive grid of album cards with a letter scrubber. Most state lives in the view
 * model and is shared across these composables: the space pill writes spaceFilter, which drives
 * the filtering; pendingUndoDelete drives the undo snackbar; createAlbumOpen and the tile*Album
 * fields decide which dialogs are drawn. The grid's scroll position is saved to the view model on
 * dispose and restored when the grid is built again. Thumbnail URLs are built from the view
 * model's base URL with OkHttp's URL builder.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.album_elements
import de.mivano.mpd.shared.res.common_undo
import de.mivano.mpd.shared.res.overview_album_deleted
import de.mivano.mpd.shared.res.overview_albums
import de.mivano.mpd.shared.res.overview_create_album_title
import de.mivano.mpd.shared.res.overview_photos
import de.mivano.mpd.shared.res.overview_videos
import de.mivano.mpd.shared.res.search_scope_all
import de.mivano.mpd.shared.res.space_personal
import de.mivano.mpd.shared.res.space_shared
import de.mivano.mpd.state.Texte
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.ui.theme.MpdThemeId
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun AlbumsScreen(
    vm: AppViewModel,
    who: WhoAmI,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
) {
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on every
    // recomposition, so the list is reloaded whenever the screen is shown again.
    LaunchedEffect(Unit) { vm.loadAlbums() }
    // Server-Einstellungen (share_enabled schaltet „Teilen“ im Kachel-Menü ab).
    LaunchedEffect(Unit) { vm.loadAppSettings() }
    // A null list means nothing has arrived yet; the when block below uses this together with
    // albumsError to tell loading apart from failure.
    val albums = vm.albums

    // nach Ordnungs-Raum gefiltert und per Collator nach Titel (sonst Name) sortiert
    val collator = remember { Collator.getInstance(Locale.getDefault()) }
    // While albums is null, filtered stays null, so both the pills and the grid are hidden. A null
    // spaceFilter keeps every space; the sort key is the title, or the name when the title is
    // blank.
    val filtered = albums?.let { list ->
        val sel = vm.spaceFilter
        (if (sel == null) list else list.filter { it.space == sel })
            .sortedWith { a, b ->
                val ta = a.title.ifBlank { a.name }
                val tb = b.title.ifBlank { b.name }
                // The Collator compares by locale rules, so a title starting with "Ä" sorts near
                // the "A" titles instead of after "Z", which is where a plain String comparison by
                // code point would put it.
                collator.compare(ta, tb)
            }
    }
    // „rückgängig"-Snackbar nach dem Löschen eines Albums
    val snackbarHostState = remember { SnackbarHostState() }
    val snack = vm.pendingUndoDelete
    // Keyed on the pending delete: when a new album is deleted, the running effect and its visible
    // snackbar are cancelled and a snackbar for the new album starts.
    LaunchedEffect(snack) {
        // Reads the view model again instead of using snack, and returns early when nothing is
        // pending, including after the key changes to null below.
        val s = vm.pendingUndoDelete ?: return@LaunchedEffect
        // showSnackbar suspends until the user taps the action or the Long duration runs out, so
        // the result is known only at that point.
        val res = snackbarHostState.showSnackbar(
            message = Texte.t(Res.string.overview_album_deleted, s.title),
            actionLabel = Texte.t(Res.string.common_undo),
            duration = SnackbarDuration.Long,
        )
        // Undo hands vm.meldung in as the callback that shows any message from the restore.
        // Otherwise the pending entry is cleared, which also restarts this effect with a null key
        // that then returns at once.
        if (res == SnackbarResult.ActionPerformed) vm.undoDeleteAlbum { vm.meldung(it) }
        else vm.pendingUndoDelete = null   // sonst bleibt das Löschen endgültig
    }
    // Tablet: Statistik-Pillen in der Top-Bar statt als eigene Zeile
    BoxWithConstraints(modifier.fillMaxSize()) {
        // istTablet decides where the pills go: into the header on tablets, or into their own row
        // below it.
        val toptab = istTablet()
        Column(Modifier.fillMaxSize().background(Mpd.colors.bg)) {
            // The trailing slot gets a composable only on tablets and only once data has loaded;
            // otherwise null is passed and the header shows no pills.
            AppHeader(vm, who, trailing = if (toptab && filtered != null) {
                { StatsPills(vm, filtered) }
            } else null)

            // Statistik als eigene Zeile darunter (nicht auf dem Tablet)
            if (!toptab && filtered != null) {
                Row(
                    Modifier.fillMaxWidth()
                        .background(Mpd.colors.surface)
                        .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) { StatsPills(vm, filtered) }
            }

            when {
                // The spinner shows only while there is neither data nor an error. On an error
                // with no data, the else branch shows the error text and no grid.
                albums == null && vm.albumsError == null -> Box(
                    Modifier.fillMaxSize(), contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                else -> Column(Modifier.fillMaxSize()) {
                    vm.albumsError?.let {
                        Text(it, Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.error)
                    }
                    filtered?.let {
                        AlbumGrid(
                            vm, it, imageLoader,
                            canEdit = who.role != "viewer" && !who.isDemo,
                        )
                    }
                }
            }
        }
        // Snackbar mit „rückgängig" nach dem Löschen (am unteren Rand)
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
        // FAB „Neues Album anlegen" — nur für Nicht-Viewer ohne Demo-Zugang
        if (who.role != "viewer" && !who.isDemo) {
            // Uses the same role and demo check as canEdit, so the users who can create albums are
            // the same users who see the tile kebab.
            FloatingActionButton(
                onClick = { vm.createAlbumOpen = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            ) {
                Icon(MpdIcons.plusCamera, Texte.t(Res.string.overview_create_album_title))
            }
        }
        // The dialogs come after the Column inside the same Box, so they are drawn on top of the
        // grid, the snackbar and the FAB.
        if (vm.createAlbumOpen) CreateAlbumDialog(vm, who, imageLoader)
        // Dialoge der Kachel-Aktionen (⋯-Kebab je Kachel)
        vm.tileCoverAlbum?.let { TileCoverDialog(vm, it, imageLoader) }
        vm.tileRenameAlbum?.let { TileRenameDialog(vm, it) }
        vm.tileCropAlbum?.let { TileCropDialog(vm, it, imageLoader) }
        vm.tileDeleteAlbum?.let { TileDeleteDialog(vm, it) }
        // Each tile dialog appears when its view model field is non-null. The share dialog's
        // dismiss callback clears tileShareAlbum, which removes the dialog on the next
        // recomposition.
        vm.tileShareAlbum?.let { a ->
            ShareDialog(vm, a.space, a.name, a.title.ifBlank { a.name }) { vm.tileShareAlbum = null }
        }
    }
}

/** Statistik-Pillen der sichtbaren Alben: Alben, Fotos und (falls vorhanden) Videos. */
@Composable
private fun StatsPills(vm: AppViewModel, albums: List<AlbumSummary>) {
    // Sums over the list that was passed in, which is the filtered one, so the counts follow the
    // current space filter.
    val nPhotos = albums.sumOf { it.photoCount }
    val nVideos = albums.sumOf { it.videoCount }
    Row(
        // horizontal scrollbar
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Raum-Filter: ein Klick schaltet Alle → Geteilt → Persönlich → Alle.
        val raum = vm.spaceFilter
        // The clip comes before clickable, so the touch ripple keeps the pill's rounded shape.
        Box(Modifier.clip(RoundedCornerShape(16.dp)).clickable {
            // Cycles through the states: null becomes "shared", "shared" becomes "personal", and
            // any other value, including "personal", goes back to null (all).
            vm.spaceFilter = when (raum) { null -> "shared"; "shared" -> "personal"; else -> null }
        }) {
            StatPill(MpdIcons.albumsGrid, stringResource(when (raum) {
                "shared" -> Res.string.space_shared
                "personal" -> Res.string.space_personal
                else -> Res.string.search_scope_all
            }))
        }
        // The count is passed twice: once to choose the plural form, and once as the format
        // argument inside the string.
        StatPill(MpdIcons.folder,
            pluralStringResource(Res.plurals.overview_albums, albums.size, albums.size))
        // Fotoanzahl mit Tausendertrennzeichen der Gerätesprache
        StatPill(MpdIcons.camera, stringResource(Res.string.overview_photos,
            String.format(Locale.getDefault(), "%,d", nPhotos)))
        // The videos pill appears only when at least one visible album has a video. Unlike the
        // photo count, its number is passed without a thousands separator.
        if (nVideos > 0) StatPill(MpdIcons.video,
            stringResource(Res.string.overview_videos, nVideos))
    }
}

/** Eine Statistik-Pille mit Icon und Text. */
@Composable
private fun StatPill(icon: ImageVector, text: String) {
    val colors = Mpd.colors
    Row(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The contentDescription is null because the text next to the icon already carries the
        // meaning.
        Icon(
            icon,
            contentDescription = null,
            tint = colors.text,
            modifier = Modifier.padding(end = 5.dp).size(13.dp),
        )
        Text(
            text,
            color = colors.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Album-Grid mit adaptiven Spalten, höchstens 1600dp breit (zentriert),
 * sowie ein Buchstaben-Scrubber.
 */
@Composable
private fun AlbumGrid(
    vm: AppViewModel, albums: List<AlbumSummary>, imageLoader: ImageLoader, canEdit: Boolean,
) {
    val gap = Mpd.style.gridGap
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wDp = maxWidth.value
        // Kachel-Theme: etwas schmalere Mindestbreite der Spalten
        val kacheltheme = Mpd.themeId == MpdThemeId.KACHEL
        // Column rules by available width: at 400dp there are exactly two columns; at 1000dp the
        // Kachel theme uses a 200dp minimum and other themes 220dp; from 1600dp on, the minimum is
        // 240dp, and the grid itself is capped at 1600dp wide.
        val cells = when {
            wDp <= 480f -> GridCells.Fixed(2)
            wDp <= 768f -> GridCells.Adaptive(160.dp)
            wDp < 1600f -> GridCells.Adaptive(if (kacheltheme) 200.dp else 220.dp)
            else -> GridCells.Adaptive(240.dp)
        }
        // Scroll-Position überlebt das Navigieren (hineintippen + zurückgehen).
        val gridState = rememberLazyGridState(
            initialFirstVisibleItemIndex = vm.albumsScrollIndex.coerceAtMost((albums.size - 1).coerceAtLeast(0)),
            initialFirstVisibleItemScrollOffset = vm.albumsScrollOffset,
        )
        // Position beim Wegnavigieren in den AppViewModel sichern (überlebt den Screen-Tausch).
        DisposableEffect(gridState) { onDispose {
            vm.albumsScrollIndex = gridState.firstVisibleItemIndex
            vm.albumsScrollOffset = gridState.firstVisibleItemScrollOffset
        } }
        // Kein System-Overscroll am Grid-Rand, stattdessen der Gummiband-Effekt.
        NoSystemOverscroll {
        LazyVerticalGrid(
            columns = cells,
            state = gridState,
            modifier = Modifier
                .widthIn(max = 1600.dp)
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .rubberBandOverscroll(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // The key combines space and name, so albums with the same name in different spaces
            // stay distinct, and item state follows an album when the sort order changes.
            items(albums, key = { "${it.space}/${it.name}" }) { album ->
                AlbumCard(vm, album, imageLoader, canEdit = canEdit)
            }
        }
        }
        // Buchstaben-Scrubber: Jahr wenn vierstelliger Titel-Prefix, sonst Anfangsbuchstabe
        val letters = remember(albums) {
            // Produces one label per album in grid order, so index i in letters matches grid item
            // i. For example, "2019 Urlaub" gives "2019", "urlaub" gives "U", and "19 Tage" gives
            // "1".
            albums.map { a ->
                val title = a.title.ifBlank { a.name }
                val year = title.take(4)
                if (year.length == 4 && year.all { it.isDigit() }) year
                else title.take(1).uppercase()
            }
        }
        val scope = rememberCoroutineScope()
        // scrollToItem suspends, so the scrubber callback launches it in a scope tied to this
        // composable.
        Scrubber(gridState, letters, Mpd.colors.muted, 20) { i ->
            scope.launch { gridState.scrollToItem(i) }
        }
    }
}

/**
 * A single album tile. Taps are ignored while vm.albumLoading is true; in the minimal style the
 * card has no clip, background or border, only the click.
 */
@Composable
internal fun AlbumCard(
    vm: AppViewModel, album: AlbumSummary, imageLoader: ImageLoader,
    canEdit: Boolean = false,
) {
    val colors = Mpd.colors
    val style = Mpd.style
    // This is null when the album has no thumbnail file or the base URL cannot be parsed;
    // AlbumCoverImage then receives null.
    val thumbUrl = albumThumbUrl(vm.baseUrl, album)
    val cornerShape = RoundedCornerShape(style.cardRadius)
    // Minimal-Theme: ohne Karten-Hülle; sonst Karte mit Hintergrund und Rahmen
    val cardBase =
        if (style.minimalCard) Modifier.clickable(enabled = !vm.albumLoading) { vm.openAlbum(album) }
        else Modifier
            .clip(cornerShape)
            .background(colors.surface)
            .border(1.dp, colors.border, cornerShape)
            .clickable(enabled = !vm.albumLoading) { vm.openAlbum(album) }
    Column(cardBase) {
        // Cover-Fläche, im Minimal-Theme mit den Ecken der Karte abgerundet
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f / style.coverRatio)
                .clip(if (style.minimalCard) cornerShape else RoundedCornerShape(0.dp))
                .background(colors.surfaceAlt)
        ) {
            // The cover box's aspect ratio is 1/coverRatio, so a coverRatio of 1.25 gives a
            // width-to-height ratio of 0.8, a cover taller than it is wide. Crop or Fit for the
            // fallback follows the style's coverFill flag.
            AlbumCoverImage(
                thumbUrl, album.thumbnailCrop, imageLoader, album.title,
                fallbackScale = if (style.coverFill) ContentScale.Crop else ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            // ⋮-Kebab je Kachel für Benutzer mit Schreibrechten
            if (canEdit) Row(
                Modifier.align(Alignment.TopEnd).padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AlbumTileKebab(vm, album)
            }
        }
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            // Ordnungs-Raum-Badge (persönlich gold / geteilt blau) —
            // nur wenn das Theme es zeigt, im Minimal-Theme ausgeblendet.
            if (!style.minimalCard && style.showSpaceBadge) {
                // Any space value other than "personal" is shown with the shared badge.
                SpaceBadge(personal = album.space == "personal")
            }
            Text(
                album.title.ifBlank { album.name },
                // Titel darf zweizeilig umbrechen
                modifier = Modifier.padding(top = 4.dp),
                color = colors.text,
                fontSize = style.titleSize,
                fontWeight = style.titleWeight,
                fontFamily = style.fontFamily,
                letterSpacing = style.letterSpacing,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                lineHeight = style.titleSize * 1.25f,
            )
            // The element count adds photos and videos; albums with zero elements show no count
            // line at all.
            val total = album.photoCount + album.videoCount
            if (total > 0) {
                Text(
                    pluralStringResource(Res.plurals.album_elements, total, total),
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.muted,
                    fontSize = style.metaSize,
                    fontFamily = style.fontFamily,
                )
            }
        }
    }
}

/** Ordnungs-Raum-Badge: persönlich gold / geteilt blau. */
@Composable
private fun SpaceBadge(personal: Boolean) {
    val colors = Mpd.colors
    val tint = if (personal) colors.gold else colors.blueMid
    Text(
        stringResource(if (personal) Res.string.space_personal else Res.string.space_shared),
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(tint.copy(alpha = 0.20f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = tint,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** /api/thumbnail/{space}/{name}/{file}?size=sm */
private fun albumThumbUrl(baseUrl: String, album: AlbumSummary): String? {
    // A blank thumbnail name and a base URL that cannot be parsed both give null instead of a
    // broken link. addPathSegment percent-encodes each segment, so spaces or slashes in the space,
    // album or file name stay within their own segment, and the result is the base path followed
    // by api/thumbnail/space/name/file with size=sm.
    if (album.thumbnail.isBlank()) return null
    val base = baseUrl.toHttpUrlOrNull() ?: return null
    return base.newBuilder()
        .addPathSegment("api").addPathSegment("thumbnail")
        .addPathSegment(album.space).addPathSegment(album.name).addPathSegment(album.thumbnail)
        .addQueryParameter("size", "sm")
        .build().toString()
}
