/*
 * Describes the Pro modules and decides whether a module may be used. MODULE_INFOS maps each
 * module key to its icon and to string resource references for its name, tagline and feature list.
 * moduleFree treats "timeline" as always free and otherwise blocks any key in missing. When
 * modules is non-null it also requires the key to appear there; for example, moduleFree("stats",
 * listOf("search"), emptySet()) is false, while with modules == null it is true unless "stats" is
 * in missing. ModuleLockedDialog reads the key that the view model holds in lockedModuleInfo,
 * looks it up in MODULE_INFOS and renders that description. Closing the dialog clears
 * lockedModuleInfo again, which is the only state it shares.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.module_memories_f1
import de.mivano.mpd.shared.res.module_memories_f2
import de.mivano.mpd.shared.res.module_memories_f3
import de.mivano.mpd.shared.res.module_memories_name
import de.mivano.mpd.shared.res.module_memories_tagline
import de.mivano.mpd.shared.res.module_search_f1
import de.mivano.mpd.shared.res.module_search_f2
import de.mivano.mpd.shared.res.module_search_f3
import de.mivano.mpd.shared.res.module_search_name
import de.mivano.mpd.shared.res.module_search_tagline
import de.mivano.mpd.shared.res.module_stats_f1
import de.mivano.mpd.shared.res.module_stats_f2
import de.mivano.mpd.shared.res.module_stats_f3
import de.mivano.mpd.shared.res.module_stats_name
import de.mivano.mpd.shared.res.module_stats_tagline
import de.mivano.mpd.shared.res.module_tours_f1
import de.mivano.mpd.shared.res.module_tours_f2
import de.mivano.mpd.shared.res.module_tours_f3
import de.mivano.mpd.shared.res.module_tours_name
import de.mivano.mpd.shared.res.module_tours_tagline
import de.mivano.mpd.shared.res.module_trails_f1
import de.mivano.mpd.shared.res.module_trails_f2
import de.mivano.mpd.shared.res.module_trails_f3
import de.mivano.mpd.shared.res.module_trails_f4
import de.mivano.mpd.shared.res.module_trails_name
import de.mivano.mpd.shared.res.module_trails_tagline
import de.mivano.mpd.shared.res.module_locked_body
import de.mivano.mpd.shared.res.module_locked_short
import de.mivano.mpd.shared.res.ok
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

// Beschreibungen der Pro-Module, nach Schlüssel abrufbar.
val MODULE_INFOS: Map<String, ModuleInfo> = listOf(
    ModuleInfo(
        "memories",
        MpdIcons.history,
        Res.string.module_memories_name,
        Res.string.module_memories_tagline,
        listOf(
            Res.string.module_memories_f1,
            Res.string.module_memories_f2,
            Res.string.module_memories_f3,
        ),
    ),
    ModuleInfo(
        "search",
        MpdIcons.search,
        Res.string.module_search_name,
        Res.string.module_search_tagline,
        listOf(
            Res.string.module_search_f1,
            Res.string.module_search_f2,
            Res.string.module_search_f3,
        ),
    ),
    ModuleInfo(
        "stats",
        MpdIcons.barChart,
        Res.string.module_stats_name,
        Res.string.module_stats_tagline,
        listOf(
            Res.string.module_stats_f1,
            Res.string.module_stats_f2,
            Res.string.module_stats_f3,
        ),
    ),
    ModuleInfo(
        "tours",
        MpdIcons.tour,
        Res.string.module_tours_name,
        Res.string.module_tours_tagline,
        listOf(
            Res.string.module_tours_f1,
            Res.string.module_tours_f2,
            Res.string.module_tours_f3,
        ),
    ),
    ModuleInfo(
        "trails",
        MpdIcons.compass,
        Res.string.module_trails_name,
        Res.string.module_trails_tagline,
        listOf(
            Res.string.module_trails_f1,
            Res.string.module_trails_f2,
            Res.string.module_trails_f3,
            Res.string.module_trails_f4,
        ),
    ),
).associateBy { it.key }

// Die Zeitleiste ist immer frei. Sonst sperrt ein Eintrag in `missing`;
// `modules == null` heißt „alles frei“.
fun moduleFree(key: String, modules: List<String>?, missing: Collection<String>): Boolean =
    key == "timeline" || (key !in missing && (modules?.contains(key) ?: true))

/**
 * Renders nothing unless vm.lockedModuleInfo holds a key that also exists in MODULE_INFOS.
 */
@Composable
fun ModuleLockedDialog(vm: AppViewModel) {
    // Nur sichtbar, solange ein gesperrtes Modul zur Anzeige gesetzt ist.
    val key = vm.lockedModuleInfo ?: return
    // A key without an entry, such as "timeline", returns here without clearing
    // vm.lockedModuleInfo, so the value stays set although no dialog is shown.
    val info = MODULE_INFOS[key] ?: return
    // The palette is read once so that the title and text lambdas below use the same colours.
    val p = Mpd.colors
    // The confirm button and an outside dismiss both set lockedModuleInfo to null; on the next
    // composition the early return above is taken and the dialog is gone.
    AlertDialog(
        onDismissRequest = { vm.lockedModuleInfo = null },
        confirmButton = { TextButton(onClick = { vm.lockedModuleInfo = null }) { Text(stringResource(Res.string.ok)) } },
        title = { Row(verticalAlignment = Alignment.CenterVertically) {
            // The module icon gets no content description because the module name follows right
            // after it as text.
            Icon(info.icon, null, Modifier.size(24.dp), tint = p.blue)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(info.name))
            Spacer(Modifier.width(8.dp))
            // The smaller muted lock icon carries the short "locked" label as its content
            // description, so the locked state is not conveyed by the icon alone.
            Icon(MpdIcons.lockClosed, stringResource(Res.string.module_locked_short), Modifier.size(16.dp), tint = p.muted)
        } },
        text = { Column {
            // The tagline comes first and is one step larger than the feature lines (15 sp against
            // 14 sp).
            Text(stringResource(info.tagline), color = p.text, fontSize = 15.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(10.dp))
            // Builds one bullet row per feature in list order, which gives four rows for trails
            // and three for the other modules; the 2 dp vertical padding spaces the rows apart.
            info.features.forEach { feat -> Row(Modifier.padding(vertical = 2.dp)) {
                // The bullet uses the accent blue of the title icon and is drawn as a separate
                // Text, so a wrapped feature line stays indented beside it.
                Text("•", color = p.blue, fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(feat), color = p.text, fontSize = 14.sp, lineHeight = 20.sp)
            } }
            // The explanation of the lock comes last, after a slightly larger gap, and is set in
            // muted colour at the smallest size so it reads as secondary to the feature list.
            Spacer(Modifier.height(12.dp))
            Text(stringResource(Res.string.module_locked_body), color = p.muted, fontSize = 13.sp, lineHeight = 19.sp)
        } },
    )
}
