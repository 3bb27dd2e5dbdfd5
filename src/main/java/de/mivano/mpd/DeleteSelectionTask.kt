/*
 * Deletes each selected item through the server API in order, then clears the busy flag, writes a
 * status line, clears the selection and reloads the timeline. Only the first error text is kept
 * for the message.
 */
package de.mivano.mpd

import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_deleted_n
import de.mivano.mpd.shared.res.vm_deleted_partial
import de.mivano.mpd.shared.res.vm_kept_note_n
import de.mivano.mpd.state.serverUnreachable

import java.io.IOException

// Löscht die Auswahl; die Meldung zählt auf, was gelöscht wurde und was erhalten blieb. Räumt am Ende die Auswahl auf und lädt neu.
internal class DeleteSelectionTask(private val batch: List<TimelineItem>, private val vm: AppViewModel, private val kept: Int) {
  suspend operator fun invoke() {
    var ok = 0; var firstError: String? = null
    // An IOException ends the whole loop, so later items are not tried.
    try {
      for (item in batch) {
        try { vm.api.deleteFile(vm.baseUrl, item.space, item.album, item.file); ok++ }
        catch (ex: MpdHttpException) { if (firstError == null) firstError = ex.detail }
      }
    } catch (_: IOException) { if (firstError == null) firstError = serverUnreachable() }
    vm.curateBusy = false
    // With kept = 0 the note is empty, so only the deleted count shows.
    val keepTxt = if (kept > 0) vm.t(Res.string.vm_kept_note_n, kept) else ""
    vm.curateStatus = if (firstError == null) vm.t(Res.string.vm_deleted_n, ok, keepTxt)
      else vm.t(Res.string.vm_deleted_partial, ok, batch.size, firstError, keepTxt)
    vm.clearSelection(); vm.loadTimeline(refresh = true)
  }
}
