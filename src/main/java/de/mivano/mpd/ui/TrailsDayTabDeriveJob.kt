/*
 * Suspend job that asks the server to derive trails for the selected date and shows any failure as
 * error text. It then ends the deriving state and bumps the reload counter.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import java.time.LocalDate

internal class TrailsDayTabDeriveJob(
    private val vm: AppViewModel,
    private val dateState: MutableState<LocalDate>,
    private val errorState: MutableState<String?>,
    private val derivingState: MutableState<Boolean>,
    private val reloadTickState: MutableState<Int>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        runCatching {
            vm.api.trailsDerive(vm.baseUrl, dateState.value.toString(), tzMinutesAt(dateState.value))
        }.onFailure { errorState.value = trailsErrorText(it) }
        derivingState.value = false
        // This runs after both success and failure.
        reloadTickState.value = reloadTickState.value + 1
    }
}
