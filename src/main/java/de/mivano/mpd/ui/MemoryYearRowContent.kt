package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import coil3.ImageLoader
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MemoriesResponse
import de.mivano.mpd.api.MemoryYear

/**
 * Inhalt der horizontalen Bildzeile eines Memories-Jahresblocks: pro Foto eine Polaroid mit
 * Vorschaubild und Bildtext (Ort, sonst Uhrzeit, sonst das Etikett der Antwort). Ein Tap
 * öffnet das jeweilige Foto ([AppViewModel.openMemory]).
 *
 * Die Tap-Lambda pro Foto wird mit [remember] gecacht, solange sich ViewModel und Foto nicht
 * ändern.
 */
internal fun LazyListScope.memoryYearRowContent(
    block: MemoryYear,
    vm: AppViewModel,
    imageLoader: ImageLoader,
    pin: PinboardColors,
    pinnwand: Boolean,
    data: MemoriesResponse,
) {
    // Keys pair album and filename, so each pair must be unique within the row, as duplicate
    // lazy-list keys throw. Indexing happens before keying.
    items(block.photos.withIndex().toList(), key = { it.value.album to it.value.filename }) { (i, photo) ->
        val onTap = remember(vm, photo) { { vm.openMemory(photo.album, photo.filename) } }
        // index is 1-based. Empty location falls back to time, null or empty time to data.label;
        // e.g. "" and "14:03" gives "14:03".
        Polaroid(
            vm = vm,
            imageLoader = imageLoader,
            pin = pin,
            index = i + 1,
            url = vm.baseUrl + photo.thumbnailUrl,
            // Bildtext: Ort bevorzugt, sonst die Uhrzeit; sonst das Etikett.
            caption = photo.location.ifEmpty { photo.time ?: "" }.ifEmpty { data.label },
            pinnwand = pinnwand,
            onClick = onTap,
        )
    }
}
