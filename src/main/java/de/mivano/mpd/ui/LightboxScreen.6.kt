package de.mivano.mpd.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhotoFilter
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.cancel
import de.mivano.mpd.shared.res.delete_foto
import de.mivano.mpd.shared.res.lb_share_link_hint
import de.mivano.mpd.shared.res.lb_share_send_hint
import de.mivano.mpd.shared.res.share_foto
import de.mivano.mpd.shared.res.share_to
import org.jetbrains.compose.resources.stringResource

// MPD - lightbox photo viewer

@Composable
private fun LBTabZeile(tab: Int, onTab: (Int) -> Unit) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val tabs = listOf(Icons.Filled.Info to "Daten", Icons.Filled.PhotoFilter to "Bearbeiten")
        // The tab index is what onTab receives and what tab is compared to, so 0 is "Daten" and 1
        // is "Bearbeiten"; reordering the list changes that mapping.
        tabs.forEachIndexed { i, (icon, label) ->
            val aktiv = tab == i
            // One colour drives the border, icon and label, so the active tab is marked in all
            // three at once.
            val farbe = if (aktiv) MpdTurquoise else MpdSurfaceHigh
            // Equal weights give both tabs the same width whatever their labels.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .border(0.5.dp, farbe, RoundedCornerShape(16.dp))
                    .clickable { onTab(i) }
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No content description, since the label text below carries the meaning.
                Icon(icon, null, tint = farbe, modifier = Modifier.size(17.dp))
                Text(label, color = farbe, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A non-null photo is the one waiting for delete confirmation; null means no prompt.
 */
private fun setDeleteAsk(deleteAsk: MutableState<Photo?>, it: Photo?) {
    deleteAsk.value = it
}

/**
 * A non-null photo is the one whose share menu is open; null closes it.
 */
private fun setShareMenuFor(shareMenuFor: MutableState<Photo?>, it: Photo?) {
    shareMenuFor.value = it
}

@Composable
private fun ShareMenuCancelButton(shareMenuFor: MutableState<Photo?>) {
    TextButton(onClick = { setShareMenuFor(shareMenuFor, null) }) { Text(stringResource(Res.string.cancel)) }
}

@Composable
private fun DeleteConfirmButton(
    vm: AppViewModel,
    photo: Photo,
    fromAlbum: Boolean,
    onClose: () -> Unit,
    deleteAsk: MutableState<Photo?>
) {
    // The prompt is cleared before the delete starts, so it closes at once; onClose runs only from
    // the delete callback, not on this click.
    TextButton(
        onClick = {
            setDeleteAsk(deleteAsk, null)
            vm.deleteSinglePhoto(photo, fromAlbum) { onClose() }
        }
    ) { Text(stringResource(Res.string.delete_foto)) }
}

@Composable
private fun ShareMenuContent(
    teilen: SystemDienste,
    vm: AppViewModel,
    it: Photo,
    shareMenuFor: MutableState<Photo?>
) {
    Column {
        // The menu is closed before the share starts, so it does not stay open behind the share
        // flow.
        TextButton(onClick = { setShareMenuFor(shareMenuFor, null); teilen.teileFoto(vm, it) }) {
            Icon(Icons.Filled.Share, null, tint = MpdTurquoise, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text(stringResource(Res.string.share_foto), color = MpdOnSurface)
        }
        Text(stringResource(Res.string.lb_share_send_hint), color = MpdMuted, fontSize = 12.sp,
            modifier = Modifier.padding(start = 12.dp, bottom = 10.dp))
        // Link sharing only for remote photos in spaces that allow it
        if (!it.isLocal && vm.canShare(it.space)) {
            // Space, album and file together name the photo to share.
            TextButton(onClick = {
                setShareMenuFor(shareMenuFor, null); vm.setPhotoShare(Triple(it.space, it.album, it.file))
            }) {
                Icon(Icons.Filled.People, null, tint = MpdTurquoise, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text(stringResource(Res.string.share_to), color = MpdOnSurface)
            }
            Text(stringResource(Res.string.lb_share_link_hint), color = MpdMuted, fontSize = 12.sp,
                modifier = Modifier.padding(start = 12.dp))
        }
    }
}

@Composable
private fun DeleteCancelButton(deleteAsk: MutableState<Photo?>) {
    TextButton(onClick = { setDeleteAsk(deleteAsk, null) }) { Text(stringResource(Res.string.cancel)) }
}
