/*
 * Renders album covers with an optional crop rectangle and provides an album tile's overflow menu
 * together with its rename, delete and cover-picker dialogs. The menu never shows a dialog itself.
 * Each entry stores the album in one of the view model's tileRenameAlbum, tileCoverAlbum,
 * tileCropAlbum, tileShareAlbum or tileDeleteAlbum fields, and the dialogs here close by setting
 * their field back to null. Rename and cover changes go through view-model calls that report back
 * with an error value, where null means success; on failure, vm.meldung shows the message and the
 * dialog stays open. The cover picker loads the album's files itself, draws each candidate with
 * AlbumCoverImage, and uses LoadingRow while loading or saving.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader
import coil3.compose.AsyncImage

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AlbumFileEntry
import de.mivano.mpd.api.AlbumSummary
import de.mivano.mpd.api.ThumbCrop
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.common_delete
import de.mivano.mpd.shared.res.cover_btn
import de.mivano.mpd.shared.res.cover_none
import de.mivano.mpd.shared.res.cover_title
import de.mivano.mpd.shared.res.common_loading_photos
import de.mivano.mpd.shared.res.common_more
import de.mivano.mpd.shared.res.common_saving
import de.mivano.mpd.shared.res.common_saving_spaced
import de.mivano.mpd.shared.res.crop_btn
import de.mivano.mpd.shared.res.rename_btn
import de.mivano.mpd.shared.res.rename_hint
import de.mivano.mpd.shared.res.rename_hint_label
import de.mivano.mpd.shared.res.rename_title
import de.mivano.mpd.shared.res.tile_crop_needs_cover
import de.mivano.mpd.shared.res.tile_delete_text
import de.mivano.mpd.shared.res.tile_delete_title
import de.mivano.mpd.shared.res.tile_share
import de.mivano.mpd.shared.res.tile_share_off
import de.mivano.mpd.state.Texte
import de.mivano.mpd.ui.theme.Mpd

import org.jetbrains.compose.resources.stringResource

/**
 * Shows the image at url so that only the crop region fills the box. crop.x, crop.y, crop.w and
 * crop.h are read as fractions of the image's width and height.
 */
@Composable
fun AlbumCoverImage(
    url: String?,
    crop: ThumbCrop?,
    imageLoader: ImageLoader,
    contentDescription: String?,
    fallbackScale: ContentScale,
    modifier: Modifier = Modifier,
) {
    // A missing crop, or one with zero or negative width or height, would divide by zero or flip
    // the image below. Such cases fall back to drawing the whole image with fallbackScale.
    if (crop == null || crop.w <= 0f || crop.h <= 0f) {
        AsyncImage(url, contentDescription, imageLoader, modifier, contentScale = fallbackScale)
        return
    }
    // clipToBounds hides the parts of the enlarged image that fall outside the box. Example: a
    // 100dp box with crop x=0.25, y=0.25, w=0.5, h=0.5 gives a 200dp image shifted by -50dp on
    // both axes. Only the middle half of the image stays visible.
    BoxWithConstraints(modifier.clipToBounds()) {
        val cw = maxWidth
        val ch = maxHeight
        // FillBounds stretches the image to exactly the computed size. This keeps the fractions in
        // the crop aligned with the drawn pixels even if the crop's aspect ratio differs from the
        // box.
        AsyncImage(
            model = url,
            contentDescription = contentDescription,
            // The enlarged image may exceed the box; unbounded, it keeps its size and its top-left corner.
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .size(width = cw / crop.w, height = ch / crop.h)
                .offset(x = -(cw * crop.x) / crop.w, y = -(ch * crop.y) / crop.h),
            contentScale = ContentScale.FillBounds,
            imageLoader = imageLoader,
        )
    }
}

/**
 * Circular overflow button on a tile. It opens a dropdown whose entries close the menu and then
 * assign the album to the matching view-model field.
 */
@Composable
internal fun AlbumTileKebab(vm: AppViewModel, album: AlbumSummary, modifier: Modifier = Modifier) {
    // Menu visibility is local to each tile, so opening one tile's menu does not affect any other
    // tile.
    var open by remember { mutableStateOf(false) }
    // Sharing counts as enabled until app settings are loaded.
    val shareEnabled = vm.appSettings?.shareEnabled ?: true
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(Color(0x66000000)).clickable { open = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(MpdIcons.moreVert, stringResource(Res.string.common_more), tint = Color.White, modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.rename_btn)) },
                onClick = { open = false; vm.tileRenameAlbum = album },
                leadingIcon = { Icon(MpdIcons.edit, null, Modifier.size(18.dp)) },
            )
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.cover_btn)) },
                onClick = { open = false; vm.tileCoverAlbum = album },
                leadingIcon = { Icon(MpdIcons.crop, null, Modifier.size(18.dp)) },
            )
            // Cropping needs an existing cover. With a blank thumbnail, the user gets a message
            // instead and tileCropAlbum is left unchanged.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.crop_btn)) },
                onClick = {
                    open = false
                    if (album.thumbnail.isBlank()) vm.meldung(Texte.t(Res.string.tile_crop_needs_cover))
                    else vm.tileCropAlbum = album
                },
                leadingIcon = { Icon(MpdIcons.move, null, Modifier.size(18.dp)) },
            )
            // When sharing is off, the entry stays visible with different text but cannot be
            // clicked.
            DropdownMenuItem(
                text = { Text(stringResource(if (shareEnabled) Res.string.tile_share else Res.string.tile_share_off)) },
                onClick = { open = false; vm.tileShareAlbum = album },
                leadingIcon = { Icon(MpdIcons.share, null, Modifier.size(18.dp)) },
                enabled = shareEnabled,
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.common_delete), color = MpdRed) },
                onClick = { open = false; vm.tileDeleteAlbum = album },
                leadingIcon = { Icon(MpdIcons.trash, null, tint = MpdRed, modifier = Modifier.size(18.dp)) },
            )
        }
    }
}

/**
 * Dialog for changing an album's display title. The album name is shown only in the hint and is
 * not edited here.
 */
@Composable
internal fun TileRenameDialog(vm: AppViewModel, album: AlbumSummary) {
    // State is keyed by album.name, so a dialog for another album starts fresh. The field is
    // prefilled with the current title, or with the name when the title is blank.
    var title by remember(album.name) { mutableStateOf(album.title.ifBlank { album.name }) }
    // saving disables the button and changes its label until renameAlbumFromTile calls back.
    var saving by remember(album.name) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { vm.tileRenameAlbum = null },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    vm.renameAlbumFromTile(album, title) { err ->
                        saving = false
                        // Only a successful rename closes the dialog. On error the typed title
                        // stays in the field so the user can retry.
                        if (err == null) vm.tileRenameAlbum = null else vm.meldung(err)
                    }
                },
                enabled = title.isNotBlank() && !saving,
            ) { Text(stringResource(if (saving) Res.string.common_saving else Res.string.rename_btn)) }
        },
        dismissButton = { TextButton({ vm.tileRenameAlbum = null }) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.rename_title)) },
        text = {
            Column {
                // An empty or whitespace-only title disables the confirm button.
                OutlinedTextField(
                    title, { title = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.rename_hint_label)) }, singleLine = true,
                )
                Text(
                    stringResource(Res.string.rename_hint, album.name),
                    Modifier.padding(top = 8.dp),
                    color = Mpd.colors.muted,
                    fontSize = 12.sp,
                )
            }
        },
    )
}

/**
 * Confirmation dialog for deleting an album. Its title uses the album title, or the name when the
 * title is blank.
 */
@Composable
internal fun TileDeleteDialog(vm: AppViewModel, album: AlbumSummary) {
    // Confirming clears tileDeleteAlbum before deleteAlbumFromTile runs, so the dialog is gone
    // while the deletion runs. Any reported error can only appear through vm.meldung.
    AlertDialog(
        onDismissRequest = { vm.tileDeleteAlbum = null },
        confirmButton = {
            TextButton(
                onClick = {
                    vm.tileDeleteAlbum = null
                    vm.deleteAlbumFromTile(album) { err -> vm.meldung(err) }
                },
            ) { Text(stringResource(Res.string.common_delete), color = MpdRed) }
        },
        dismissButton = { TextButton({ vm.tileDeleteAlbum = null }) { Text(stringResource(Res.string.common_cancel)) } },
        title = { Text(stringResource(Res.string.tile_delete_title, album.title.ifBlank { album.name })) },
        text = { Text(stringResource(Res.string.tile_delete_text)) },
    )
}

/**
 * Lets the user pick one of the album's files as its cover. Selecting a file saves it through
 * setCoverFromTile and closes the dialog on success.
 */
@Composable
internal fun TileCoverDialog(vm: AppViewModel, album: AlbumSummary, imageLoader: ImageLoader) {
    val colors = Mpd.colors
    // Wir zeigen nur Medien mit Bild-Thumb.
    var files by remember(album.name) { mutableStateOf<List<AlbumFileEntry>?>(null) }
    // Error, loaded files and saving flag are keyed by album.name, like the rename dialog.
    var error by remember(album.name) { mutableStateOf<String?>(null) }
    var saving by remember(album.name) { mutableStateOf(false) }
    // Loads the file list once per space and album. Only entries with a non-blank thumbnail are
    // kept; a failure stores the exception message.
    LaunchedEffect(album.space, album.name) {
        runCatching { vm.api.albumFiles(vm.baseUrl, album.space, album.name) }
            .onSuccess { files = it.files.filter { f -> f.thumbnail.isNotBlank() } }
            .onFailure { error = it.message }
    }
    AlertDialog(
        onDismissRequest = { vm.tileCoverAlbum = null },
        confirmButton = { TextButton({ vm.tileCoverAlbum = null }) { Text(stringResource(Res.string.common_close)) } },
        title = { Text(stringResource(Res.string.cover_title, album.title.ifBlank { album.name })) },
        text = {
            when {
                // The branches are checked in order. A load error hides everything else, and
                // saving hides the grid so no second file can be picked. A null list means the
                // load is still running, and an empty list means no file has a thumbnail.
                error != null -> Text(error!!, color = MpdRed)
                saving -> LoadingRow(stringResource(Res.string.common_saving_spaced))
                files == null -> LoadingRow(stringResource(Res.string.common_loading_photos))
                files!!.isEmpty() -> Text(stringResource(Res.string.cover_none), color = colors.muted)
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(88.dp),
                    Modifier.fillMaxWidth().height(400.dp),
                ) {
                    // Filenames serve as item keys, so each filename in the list must be unique.
                    items(files!!, key = { it.filename }) { f ->
                        Column(
                            Modifier.padding(4.dp).clickable(enabled = !saving) {
                                // Setting saving first replaces the grid with the saving row at
                                // once. On error the flag is reset, the grid returns and the
                                // message is shown.
                                saving = true
                                vm.setCoverFromTile(album, f.filename) { err ->
                                    saving = false
                                    if (err == null) vm.tileCoverAlbum = null else vm.meldung(err)
                                }
                            },
                        ) {
                            // Each candidate is drawn with the crop the view model gives for that
                            // file. Without a crop, ContentScale.Crop fills the square cell.
                            AlbumCoverImage(
                                url = vm.coverThumbUrl(album, f.filename),
                                crop = vm.candidateThumbCrop(album, f.filename),
                                imageLoader = imageLoader,
                                contentDescription = f.caption.ifBlank { f.filename },
                                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)),
                                fallbackScale = ContentScale.Crop,
                            )
                            // The caption falls back to the filename and is cut to one line.
                            Text(
                                f.caption.ifBlank { f.filename },
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                fontSize = 10.sp,
                                color = Mpd.colors.muted,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Small progress spinner followed by a muted label, used for loading and saving states.
 */
@Composable
fun LoadingRow(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = Mpd.colors.muted)
    }
}
