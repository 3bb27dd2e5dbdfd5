package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

import kotlinx.coroutines.CoroutineScope

private class CompanionCheckAction(
    private val vm: AppViewModel
) : suspend CoroutineScope.() -> Unit {
    /**
     * Effect body that only runs vm.pruefeCompanion; the scope goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        vm.pruefeCompanion()
    }
}
