/*
 * Suspending action that ignores the given scope and only calls the view model's pruefeCompanion.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class CompanionCheckAction(
    private val vm: AppViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.pruefeCompanion()
    }
}
