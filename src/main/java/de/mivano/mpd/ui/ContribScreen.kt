/*
 * Lets the user create upload links into a folder of the personal or shared space, and lists
 * existing links with a revoke button for each. Form values live in remembered state local to this
 * composable. The list is fetched in a LaunchedEffect keyed on reloadTick, so incrementing that
 * counter is how both creating and revoking trigger a refetch. createContrib and revokeContrib
 * receive the state holders themselves and run in the composition's coroutine scope, which is
 * cancelled when the screen leaves composition. After each successful fetch, the listed token
 * hashes are passed to vm.linkTokens.prune for the CONTRIB kind.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.ContribEntry
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.contrib_create
import de.mivano.mpd.shared.res.contrib_days
import de.mivano.mpd.shared.res.contrib_folder
import de.mivano.mpd.shared.res.contrib_max_files
import de.mivano.mpd.shared.res.contrib_none
import de.mivano.mpd.shared.res.contrib_title
import de.mivano.mpd.shared.res.contrib_uploaded
import de.mivano.mpd.shared.res.share_existing
import de.mivano.mpd.shared.res.share_expires
import de.mivano.mpd.shared.res.share_never
import de.mivano.mpd.shared.res.share_revoke
import de.mivano.mpd.shared.res.space_personal
import de.mivano.mpd.shared.res.space_shared
import de.mivano.mpd.ui.theme.Mpd
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Aufgabenlinks (Upload-Links in einen Ordner): anlegen, auflisten, widerrufen. */
@Composable
fun ContribScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Must match the keys of the ChoicePills below; personal is the default selection.
    val space = remember { mutableStateOf("personal") }
    val folder = remember { mutableStateOf("") }
    // Until edited, a new link lasts 14 days and accepts up to 100 files.
    val days = remember { mutableStateOf(14) }
    val maxFiles = remember { mutableStateOf(100) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Its value carries no meaning; any change just restarts the LaunchedEffect.
    val reloadTick = remember { mutableStateOf(0) }
    var freshUrl by remember { mutableStateOf<String?>(null) }
    var links by remember { mutableStateOf<List<ContribEntry>?>(null) }
    // Runs once on first composition and again after every reloadTick change. An error from a
    // failed fetch stays in error until the create button clears it.
    LaunchedEffect(reloadTick.value) {
        runCatching { vm.api.contribList(vm.baseUrl) }
            .onSuccess { l -> links = l; vm.linkTokens.prune(SettingsStore.LinkArt.CONTRIB, l.map { it.tokenHash }) }
            .onFailure { error.value = shareErrorText(it) }
    }
    val title = stringResource(Res.string.contrib_title)
    MpdScreen(backDescription = title, onClose = { vm.contribOpen = false }, header = { ScreenTitle(title) }) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("personal" to Res.string.space_personal, "shared" to Res.string.space_shared).forEach { (key, label) ->
                    ChoicePill(stringResource(label), space.value == key) { space.value = key }
                }
            }
            OutlinedTextField(folder.value, { folder.value = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.contrib_folder)) }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ZahlFeld(days, stringResource(Res.string.contrib_days), Modifier.weight(1f))
                ZahlFeld(maxFiles, stringResource(Res.string.contrib_max_files), Modifier.weight(1f))
            }
            // Disabled while the folder is blank or a request is running, so a second tap before
            // the request ends does nothing.
            OutlinePill(stringResource(Res.string.contrib_create), enabled = folder.value.isNotBlank() && !busy.value, icon = MpdIcons.link) {
                busy.value = true; error.value = ""
                scope.launch {
                    // The success callback keeps the new URL for display and bumps reloadTick, so
                    // the list picks up the new link.
                    createContrib(vm, space, folder, days, maxFiles, { freshUrl = it; reloadTick.value += 1 }, error, busy)
                }
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MpdRed, fontSize = 13.sp)
            // The last created link stays shown while the screen is composed; later reloads do not
            // clear it.
            freshUrl?.let { LinkAnzeige(vm, it) }
            Text(stringResource(Res.string.share_existing), color = Mpd.colors.text, fontSize = 14.sp)
            // Comparing with true skips null, so the none text appears only after a load returned
            // an empty list, not while loading or after a failed fetch.
            if (links?.isEmpty() == true) Text(stringResource(Res.string.contrib_none), color = Mpd.colors.muted, fontSize = 12.sp)
            links.orEmpty().forEach { l ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each row reads space/folder, the uploaded-of-max count, and either the
                    // formatted expiry date or the never label when expiresAt is null.
                    Text(
                        "${l.space}/${l.folderName} · " + stringResource(Res.string.contrib_uploaded, l.uploaded, l.maxFiles) + " · " +
                            (l.expiresAt?.let { stringResource(Res.string.share_expires, datum(it)) } ?: stringResource(Res.string.share_never)),
                        Modifier.weight(1f), color = Mpd.colors.text, fontSize = 13.sp,
                    )
                    // The link is identified by its token hash; reloadTick is passed along so the
                    // list can be refreshed.
                    TextButton({ scope.launch { revokeContrib(vm, l.tokenHash, reloadTick) } }) {
                        Text(stringResource(Res.string.share_revoke), color = MpdRed)
                    }
                }
            }
        }
    }
}

/** Eingabefeld für eine ganze Zahl (nur Ziffern). */
@Composable
private fun ZahlFeld(wert: MutableState<Int>, label: String, modifier: Modifier) {
    // Each edit keeps only digits, at most 5 of them, so the value stays within 0..99999. For
    // example, 12a3 gives 123 and 1234567 gives 12345. Clearing the field gives 0, which is then
    // shown back as 0.
    OutlinedTextField(wert.value.toString(), { t -> wert.value = t.filter(Char::isDigit).take(5).toIntOrNull() ?: 0 }, modifier,
        label = { Text(label) }, singleLine = true)
}
