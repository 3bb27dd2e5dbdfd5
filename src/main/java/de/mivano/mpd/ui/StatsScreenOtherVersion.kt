/*
 * Shows the statistics screen inside MpdScreen. It triggers one stats load on entry and then shows
 * a spinner, an error message, an empty message or StatsBody, chosen from the view model's stats
 * state. Tour data is held in a remembered state that starts as null and is passed to StatsBody as
 * it stands.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_close
import de.mivano.mpd.shared.res.stats_empty
import de.mivano.mpd.shared.res.stats_error
import de.mivano.mpd.shared.res.stats_loading
import de.mivano.mpd.shared.res.stats_style_default
import de.mivano.mpd.shared.res.stats_style_heading
import de.mivano.mpd.shared.res.stats_style_info
import de.mivano.mpd.shared.res.stats_style_note
import de.mivano.mpd.shared.res.stats_style_quote
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource
import java.text.NumberFormat
import java.util.Locale

// ── Stats ────────────────────────────────────────────────────────────────────

private val SEASON_ORDER = listOf("Frühling", "Sommer", "Herbst", "Winter")

@Composable
fun StatsScreen(vm: AppViewModel) {
    val colors = Mpd.colors
    LaunchedEffect(Unit) { vm.stats.load() }
    val tours = remember { mutableStateOf<List<TourListEntry>?>(null) }

    MpdScreen(
        title = stringResource(Res.string.stats_close),
        onBack = { vm.stats.open = false },
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        icon = { StatsIcon() },
    ) {
        // Branches are checked in order, so loading wins over an error and an error wins over
        // empty entries; only a non-empty entries list reaches StatsBody.
        when {
            vm.stats.loading -> ModuleState {
                CircularProgressIndicator(color = colors.blue, strokeWidth = 2.dp,
                    modifier = Modifier.size(22.dp))
                Spacer(Modifier.height(10.dp))
                Text(stringResource(Res.string.stats_loading), color = colors.muted, fontSize = 13.sp)
            }
            // The elvis fallback gives the format argument a String even though error was just
            // checked.
            vm.stats.error != null -> ModuleState(stringResource(Res.string.stats_error, vm.stats.error ?: ""))
            vm.stats.entries.isNullOrEmpty() -> ModuleState(stringResource(Res.string.stats_empty))
            else -> StatsBody(vm, tours.value)
        }
    }
}
