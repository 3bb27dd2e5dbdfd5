/*
 * Asks the view model to open the "memories" module, passing a callback that sets memories.open to
 * true.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

internal class MemoriesCarouselTryOpen(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.tryOpenModule("memories") { vm.memories.open = true }
    }
}
