package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MemoryPhoto

/**
 * Klick auf eine Erinnerungen-Karte öffnet das erste Foto des Blocks.
 */
internal fun openFirstMemoryAction(vm: AppViewModel, first: MemoryPhoto) =
    { vm.openMemory(first.album, first.filename) }
