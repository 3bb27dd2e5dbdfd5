/*
 * Supplies display labels for the memories themes and a tappable pill that shows the current
 * theme. Two maps share the same theme keys: one holds localized string resources, the other emoji
 * labels used as a fallback. The pill reads vm.memories.theme, picks its label from these maps,
 * colors it by pane context, and calls vm.memories.cycleTheme() on each tap.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.memories_theme_auto
import de.mivano.mpd.shared.res.memories_theme_creme
import de.mivano.mpd.shared.res.memories_theme_dark
import de.mivano.mpd.shared.res.memories_theme_nordic
import de.mivano.mpd.shared.res.memories_theme_sepia
import de.mivano.mpd.shared.res.memories_theme_sunset

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Fallback labels for themes without a string resource; "pinnwand" appears only here, so it always
 * shows "📌 Pinnwand".
 */
val MEMORIES_THEME_LABELS = mapOf(
    "auto"    to "🎨 Auto",
    "creme"   to "🎞 Creme",
    "dunkel"  to "🌙 Dunkel",
    "sepia"   to "📜 Sepia",
    "nordic"  to "❄️ Nordic",
    "sunset"  to "🌇 Sunset",
    "pinnwand" to "📌 Pinnwand"
)

/**
 * Mapping vom Memories-Theme auf den StringResource des anzuzeigenden Labels.
 */
val MEMORIES_THEME_LABEL_RES: Map<String, StringResource> = mapOf(
    "auto"    to Res.string.memories_theme_auto,
    "creme"   to Res.string.memories_theme_creme,
    "dunkel"  to Res.string.memories_theme_dark,
    "sepia"   to Res.string.memories_theme_sepia,
    "nordic"  to Res.string.memories_theme_nordic,
    "sunset"  to Res.string.memories_theme_sunset
)

/** Pille mit dem aktuellen Memories-Stil; ein Tipp wechselt zum nächsten ([MemoriesState.cycleTheme]). */
@Composable
internal fun MemoriesThemePill(vm: AppViewModel, inPane: Boolean = false) {
    val theme = vm.memories.theme
    // Lookup order is resource, then emoji label, then the raw key. For example, "creme" resolves
    // through the resource map, "pinnwand" falls back to its emoji label, and an unknown key such
    // as "xyz" is shown as "xyz".
    val label = MEMORIES_THEME_LABEL_RES[theme]?.let { stringResource(it) } ?: MEMORIES_THEME_LABELS[theme] ?: theme
    // Inside a pane the ink color comes from pinboardColors(theme). Clip comes before clickable,
    // so the touch feedback stays within the rounded shape. Padding comes after clickable, so the
    // padded area also reacts to taps.
    Text(
        label, color = if (inPane) pinboardColors(theme).ink else Mpd.colors.text, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { vm.memories.cycleTheme() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
