/*
 * Fills the view model's local media list only while that list is still empty.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

internal suspend fun loadLocalMedia(vm: AppViewModel) {
    if (vm.localItems.isEmpty()) vm.loadLocalMedia()
}
