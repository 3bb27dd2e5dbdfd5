package de.mivano.mpd.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.Photo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.lb_back_to
import de.mivano.mpd.shared.res.lb_edit
import de.mivano.mpd.shared.res.lb_fav_add
import de.mivano.mpd.shared.res.lb_fav_remove
import de.mivano.mpd.shared.res.lb_share
import de.mivano.mpd.shared.res.lb_trash
import org.jetbrains.compose.resources.stringResource

// The top bar row of the lightbox, with its navigation, info, favourite, share, edit and delete buttons.
@Composable
private fun AnimatedVisibilityScope.lightboxTopBar(
    title: String,
    onClose: () -> Unit,
    currentPhoto: Photo?,
    readOnly: Boolean,
    showExif: MutableState<Boolean>,
    vm: AppViewModel,
    shareMenuFor: MutableState<Photo?>,
    showEditor: MutableState<Boolean>,
    fromAlbum: Boolean,
    deleteAsk: MutableState<Photo?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LightboxRoundButton(MpdIcons.arrowBack, stringResource(Res.string.lb_back_to, title), onClick = onClose)
        // This weighted spacer pushes all the following buttons to the right end of the row.
        Spacer(Modifier.weight(1f))
        val web = LocalSystemDienste.current.webIdiom
        if (web) {
            LightboxRoundButton(
                MpdIcons.info, "EXIF",
                onClick = remember { { showExif.value = !showExif.value } },
            )
            Spacer(Modifier.width(10.dp))
        }
        // This is null for local photos, so the favourite button only appears for server photos.
        val serverPhoto = currentPhoto?.takeIf { !it.isLocal }
        serverPhoto?.let { p ->
            val fav = vm.favorites.isFavorite(p)
            LightboxRoundButton(
                MpdIcons.star,
                stringResource(if (fav) Res.string.lb_fav_remove else Res.string.lb_fav_add),
                tint = if (fav) MpdGoldLt else Color.White,
                onClick = remember(vm, p) { { vm.favorites.toggle(p) } },
            )
        }
        if (currentPhoto != null) {
            Spacer(Modifier.width(10.dp))
            LightboxRoundButton(
                MpdIcons.link,
                stringResource(Res.string.lb_share),
                onClick = remember(currentPhoto) { { shareMenuFor.value = currentPhoto } },
            )
        }
        // This is false when no photo is shown. A server photo also needs curate rights in its
        // space and an editable format.
        val editable = currentPhoto?.let {
            // Lokale Medien immer; Servermedien nur mit Kuratierrecht und bearbeitbarem Format.
            it.isLocal || (serverPhoto != null && vm.canCurate(it.space) && it.editableFormat)
        } ?: false
        if (!readOnly && editable) {
            Spacer(Modifier.width(10.dp))
            LightboxRoundButton(MpdIcons.pencil, stringResource(Res.string.lb_edit),
                onClick = remember { { showEditor.value = true } })
        }
        // The trash button is added only when the view model reports the photo as deletable for
        // this album or non-album context.
        if (!readOnly) {
            currentPhoto?.takeIf { vm.isDeletable(it, fromAlbum) }?.let { p ->
                Spacer(Modifier.width(10.dp))
                LightboxRoundButton(MpdIcons.trash, stringResource(Res.string.lb_trash),
                    onClick = remember(p, vm, fromAlbum, onClose) {
                        {
                            // Local photos are deleted at once and the lightbox closes from the
                            // completion callback. Server photos first request recycle status for
                            // their space, then open the confirmation through deleteAsk.
                            if (p.isLocal) vm.deleteSinglePhoto(p, fromAlbum) { onClose() }
                            else {
                                vm.loadRecycleStatusForSpaces(setOf(p.space))
                                deleteAsk.value = p
                            }
                        }
                    },
                )
            }
        }
    }
}
