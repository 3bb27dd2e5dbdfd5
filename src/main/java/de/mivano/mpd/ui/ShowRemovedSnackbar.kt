package de.mivano.mpd.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_undo
import de.mivano.mpd.shared.res.view_removed_from_album
import de.mivano.mpd.state.Texte

/** Entfernt-Bestätigung mit „Rückgängig“: blendet eine noch offene
 *  Bestätigung sofort aus und zeigt die neue; wird die Aktion gewählt,
 *  ruft sie undoRemove() auf. */
internal suspend fun showRemovedSnackbar(host: SnackbarHostState, label: String, vm: AppViewModel) {
    // showSnackbar waits while another snackbar is showing; dismissing that one first makes the
    // new confirmation appear at once.
    host.currentSnackbarData?.dismiss()
    val res = host.showSnackbar(
        Texte.t(Res.string.view_removed_from_album, label),
        actionLabel = Texte.t(Res.string.common_undo),
        withDismissAction = false,
        duration = SnackbarDuration.Short,
    )
    // A timeout returns Dismissed, so only tapping the action triggers undo.
    if (res == SnackbarResult.ActionPerformed) vm.undoRemove()
}
