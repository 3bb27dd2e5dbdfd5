package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.OpenAlbum
import de.mivano.mpd.api.BackupEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.restore_done
import de.mivano.mpd.shared.res.restore_failed
import de.mivano.mpd.state.Texte

// Restores the backup on the server and reloads the album; the caller clears its busy flag.
internal suspend fun AppViewModel.restoreBackup(album: OpenAlbum, backup: BackupEntry, onDismiss: () -> Unit) {
    try {
        // The album is reloaded only after the restore call returns without throwing.
        api.restoreBackup(baseUrl, album.summary.space, album.summary.name, backup.filename); reloadAlbum()
        // The dialog closes only on success; a failure leaves it open and shows the error message.
        meldung(Texte.t(Res.string.restore_done), true); onDismiss()
    } catch (e: Exception) { meldung(Texte.t(Res.string.restore_failed, e.message)) }
}
