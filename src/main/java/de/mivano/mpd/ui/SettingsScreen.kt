package de.mivano.mpd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.editor_save
import de.mivano.mpd.shared.res.header_settings
import de.mivano.mpd.shared.res.pw_sign_out
import de.mivano.mpd.shared.res.pw_signed_in_as
import de.mivano.mpd.shared.res.pw_title
import de.mivano.mpd.shared.res.search_scope_all
import de.mivano.mpd.shared.res.search_scope_personal
import de.mivano.mpd.shared.res.search_scope_shared
import de.mivano.mpd.shared.res.settings_account
import de.mivano.mpd.shared.res.settings_companion_key
import de.mivano.mpd.shared.res.settings_companion_provider
import de.mivano.mpd.shared.res.settings_demo_enabled
import de.mivano.mpd.shared.res.settings_language
import de.mivano.mpd.shared.res.settings_memories_push
import de.mivano.mpd.shared.res.settings_memories_scope
import de.mivano.mpd.shared.res.settings_server
import de.mivano.mpd.shared.res.settings_share_enabled
import de.mivano.mpd.shared.res.settings_theme
import de.mivano.mpd.shared.res.settings_version
import de.mivano.mpd.ui.theme.Mpd
import de.mivano.mpd.ui.theme.MpdThemeId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import java.util.Locale

/**
 * Einstellungen: Konto (Passwort, Abmelden), Erinnerungs-Bereich, Farbdesign, Sprache; für Admins
 * die App-weiten Einstellungen des Servers; unten Version und Gerätename.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: AppViewModel, who: WhoAmI) {
    val c = Mpd.colors
    val dienste = LocalSystemDienste.current
    val admin = who.role == "admin"
    LaunchedEffect(Unit) {
        vm.loadUserSettings()
        if (admin) vm.loadAppSettings()
    }
    var fehler by remember { mutableStateOf<String?>(null) }
    val onDone: (String?) -> Unit = { fehler = it }
    MpdScreen(stringResource(Res.string.common_close), { vm.settingsOpen = false }, header = { ScreenTitle(stringResource(Res.string.header_settings)) }) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            fehler?.let { Text(it, color = MpdRed, fontSize = 13.sp) }
            Abschnitt(Res.string.settings_account)
            Text(stringResource(Res.string.pw_signed_in_as, who.user), color = c.text)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinePill(stringResource(Res.string.pw_title)) { vm.passwordChange.open = true }
                OutlinePill(stringResource(Res.string.pw_sign_out)) {
                    vm.settingsOpen = false
                    vm.logout()
                }
            }
            Abschnitt(Res.string.settings_memories_scope)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val scopes = listOf(
                    "shared" to Res.string.search_scope_shared,
                    "personal" to Res.string.search_scope_personal,
                    "all" to Res.string.search_scope_all,
                )
                for ((scope, label) in scopes) {
                    ChoicePill(stringResource(label), vm.userSettings?.memoriesScope == scope) { vm.setMemoriesScope(scope, onDone) }
                }
            }
            Abschnitt(Res.string.settings_theme)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (id in MpdThemeId.entries) {
                    ChoicePill(stringResource(id.labelRes), vm.themeId == id) { vm.setTheme(id) }
                }
            }
            Abschnitt(Res.string.settings_language)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // toggleSprache wechselt zwischen de und en; die aktive Wahl schaltet nicht zurück.
                val deutsch = Locale.getDefault().language == "de"
                ChoicePill("Deutsch", deutsch) { if (!deutsch) dienste.toggleSprache() }
                ChoicePill("English", !deutsch) { if (deutsch) dienste.toggleSprache() }
            }
            val app = vm.appSettings
            if (admin && app != null) {
                Abschnitt(Res.string.settings_server)
                Schalter(Res.string.settings_share_enabled, app.shareEnabled) { vm.updateAppSettings(buildJsonObject { put("share_enabled", JsonPrimitive(it)) }, onDone) }
                Schalter(Res.string.settings_demo_enabled, app.demoEnabled) { vm.updateAppSettings(buildJsonObject { put("demo_enabled", JsonPrimitive(it)) }, onDone) }
                Schalter(Res.string.settings_memories_push, app.memoriesPushEnabled) {
                    vm.updateAppSettings(buildJsonObject { put("memories_push_enabled", JsonPrimitive(it)) }, onDone)
                }
                var provider by remember(app) { mutableStateOf(app.companionProvider) }
                var key by remember(app) { mutableStateOf("") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(provider, { provider = it }, Modifier.weight(1f), singleLine = true,
                        label = { Text(stringResource(Res.string.settings_companion_provider)) })
                    // Der Schlüssel selbst kommt nie zurück, nur sein Hinweis (die letzten Zeichen).
                    OutlinedTextField(key, { key = it }, Modifier.weight(1f), singleLine = true,
                        label = { Text(stringResource(Res.string.settings_companion_key)) },
                        placeholder = app.companionApiKeyHint?.let { { Text(it) } })
                    OutlinePill(stringResource(Res.string.editor_save)) {
                        vm.updateAppSettings(buildJsonObject {
                            put("companion_provider", JsonPrimitive(provider.trim()))
                            if (key.isNotBlank()) put("companion_api_key", JsonPrimitive(key.trim()))
                        }, onDone)
                    }
                }
            }
            Text(
                stringResource(Res.string.settings_version, dienste.versionName, dienste.geraeteName),
                color = c.muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp),
            )
        }
    }
}

@Composable
private fun Abschnitt(titel: StringResource) {
    Text(stringResource(titel), color = Mpd.colors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
}

@Composable
private fun Schalter(label: StringResource, an: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), color = Mpd.colors.text, modifier = Modifier.weight(1f))
        Switch(an, onChange)
    }
}
