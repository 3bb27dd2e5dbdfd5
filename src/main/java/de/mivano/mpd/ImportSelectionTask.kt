/*
 * Imports each selected item into one target album with one call per item, and counts how many
 * results were duplicates, renamed or adopted. After the loop it clears the busy flag, builds a
 * status line with those counts, clears the selection and reloads the timeline.
 */
package de.mivano.mpd

import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.api.TimelineItem
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.vm_import_adopted_n
import de.mivano.mpd.shared.res.vm_import_dup_n
import de.mivano.mpd.shared.res.vm_import_renamed_n
import de.mivano.mpd.shared.res.vm_imported_partial
import de.mivano.mpd.shared.res.vm_imported_to
import de.mivano.mpd.state.serverUnreachable

import java.io.IOException

// Importiert die Auswahl ins Zielalbum; zählt Duplikate, Umbenennungen und Adoptionen für die Meldung.
internal class ImportSelectionTask(private val batch: List<TimelineItem>, private val vm: AppViewModel, private val targetSpace: String, private val targetAlbum: String) {
  suspend operator fun invoke() {
    var ok = 0; var schonDa = 0; var umbenannt = 0; var adoptiert = 0; var firstError: String? = null
    // An IOException stops the loop and leaves the remaining items untried; an HTTP error only
    // skips its own item.
    try {
      for (item in batch) {
        try {
          val r = vm.api.importFile(vm.baseUrl, targetSpace, targetAlbum, item.space, item.album, item.file)
          // One result can count in several tallies, and every tally is a subset of ok.
          ok++; if (r.duplicate) schonDa++; if (r.renamedFrom != null) umbenannt++; if (r.adopted) adoptiert++
        }
        catch (ex: MpdHttpException) { if (firstError == null) firstError = ex.detail }
      }
    } catch (_: IOException) { if (firstError == null) firstError = serverUnreachable() }
    vm.curateBusy = false
    // Only non-zero tallies join the note, comma-separated in parentheses after a leading space;
    // with none the note is empty.
    val notes = listOfNotNull(
      if (schonDa > 0) vm.plural(Res.plurals.vm_import_dup_n, schonDa) else null,
      if (umbenannt > 0) vm.plural(Res.plurals.vm_import_renamed_n, umbenannt) else null,
      if (adoptiert > 0) vm.plural(Res.plurals.vm_import_adopted_n, adoptiert) else null,
    ).joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
    vm.curateStatus = if (firstError == null) vm.t(Res.string.vm_imported_to, ok, targetAlbum, notes)
      else vm.t(Res.string.vm_imported_partial, ok, batch.size, notes, firstError)
    vm.clearSelection(); vm.loadTimeline(refresh = true)
  }
}
