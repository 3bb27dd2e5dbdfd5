package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.TourListEntry
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.stats_loading
import de.mivano.mpd.shared.res.stats_scanning
import de.mivano.mpd.shared.res.stats_up_to
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

@Composable
private fun BarCard(
    title: String,
    entries: List<Pair<String, Float>>,     // label → value
    barColor: Color,
    labelEvery: Int = 5,                    // show label every N bars (x-axis)
    maxOverride: Float? = null,
) {
    val c = Mpd.colors
    // With no entries, or only zero or negative values, a dash replaces the chart.
    if (entries.isEmpty() || entries.all { it.second <= 0f }) {
        StatCard(title) { Text("–", color = c.muted, fontSize = 13.sp) }
        return
    }
    // An explicit maxOverride is used as given; only the computed maximum is floored at 0.001 so
    // the division below never hits zero. Example: values 2, 5, 3 give max 5, and the bar for 3
    // fills 0.6 of the height.
    val max = maxOverride ?: entries.maxOf { it.second }.coerceAtLeast(0.001f)
    // Value texts appear only with 13 or fewer bars.
    val showValues = entries.size <= 13
    StatCard(title, stringResource(Res.string.stats_up_to, shortNum(max))) {
        // Bars scaled against max; values above the bars only when there are few entries.
        Row(
            Modifier.fillMaxWidth().height(130.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            entries.forEach { (_, v) ->
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Zero or negative bars get no value text.
                    if (showValues && v > 0f) {
                        Text(shortNum(v), color = c.muted, fontSize = 8.sp, maxLines = 1)
                    }
                    // The height fraction is clamped to 0..1, so negative values draw no bar and
                    // values above maxOverride stop at full height.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight((v / max).coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                            .background(barColor)
                    )
                }
            }
        }

        // x-axis labels, only on every labelEvery-th bar
        Row(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Blank labels still take weight(1f) with the same 2.dp spacing as the bars, so each
            // label sits under its bar. With the default of 5, indices 0, 5, 10… are labelled.
            // labelEvery must be positive, because zero makes the modulo throw.
            entries.forEachIndexed { i, (label, _) ->
                Text(
                    if (i % labelEvery == 0) label else "",
                    color = c.muted,
                    fontSize = 9.sp,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
fun StatsScreen(vm: AppViewModel) {
    val c = Mpd.colors
    var tours by remember { mutableStateOf<List<TourListEntry>>(emptyList()) }

    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.stats.load() }

    MpdScreen {
        // Empty data renders nothing. While loading, the label depends on whether stats are still
        // scanning.
        LoadState(
            error = vm.stats.error,
            data = vm.stats.data,
            empty = {},
            loadingLabel = {
                val label = if (vm.stats.scanning) stringResource(Res.string.stats_scanning) else stringResource(Res.string.stats_loading)
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    Text(
                        text = label,
                        color = c.muted,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            },
        ) { stats ->
            StatsContent(stats, vm.stats.text, tours)
        }
    }
}
