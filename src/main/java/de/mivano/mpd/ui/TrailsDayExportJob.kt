/*
 * Suspend job that downloads one day's trails export through SystemDienste, saving it as
 * trails-<date>.<format>, and then clears the busy flag.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import java.time.LocalDate

internal class TrailsDayExportJob(
    private val dienste: SystemDienste,
    private val vm: AppViewModel,
    private val date: LocalDate,
    private val format: String,
    private val busy: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        dienste.speichereDownload(
            vm,
            vm.api.trailsExportDayUrl(vm.baseUrl, date.toString(), tzMinutesAt(date), format),
            "trails-$date.$format",
            if (format == "gpx") "application/gpx+xml" else "application/geo+json",
        )
        busy.value = false
    }
}
