/*
 * Admin user management: the user list is loaded when the screen first composes, with a creation
 * form above it and one card per user in a lazy list. Every change runs through vm.users.op with a
 * lambda that gets the base, and the op's error callback writes either the screen-level `fehler`
 * or the card's own `fehler`. Password and delete dialogs are driven by two string states holding
 * a username: a non-empty value shows the dialog, and each dialog clears it before it starts its
 * op. Cards never open a dialog themselves; they get remembered callbacks built from their user
 * and the matching state.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AdminUser
import de.mivano.mpd.api.AdminUsersResponse
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.common_close
import de.mivano.mpd.shared.res.common_delete
import de.mivano.mpd.shared.res.editor_save
import de.mivano.mpd.shared.res.header_users
import de.mivano.mpd.shared.res.ok
import de.mivano.mpd.shared.res.pw_label_new
import de.mivano.mpd.shared.res.setup_label_password
import de.mivano.mpd.shared.res.setup_label_user
import de.mivano.mpd.shared.res.users_create
import de.mivano.mpd.shared.res.users_delete_body
import de.mivano.mpd.shared.res.users_delete_title
import de.mivano.mpd.shared.res.users_display_name
import de.mivano.mpd.shared.res.users_password_for
import de.mivano.mpd.shared.res.users_role_admin
import de.mivano.mpd.shared.res.users_role_editor
import de.mivano.mpd.shared.res.users_role_viewer
import de.mivano.mpd.shared.res.users_set_password
import de.mivano.mpd.shared.res.users_you
import de.mivano.mpd.ui.theme.Mpd
import org.jetbrains.compose.resources.stringResource

/** Die Rollen des Servers mit ihrer Beschriftung. */
private val ROLLEN = listOf(
    "admin" to Res.string.users_role_admin,
    "editor" to Res.string.users_role_editor,
    "viewer" to Res.string.users_role_viewer,
)

/**
 * Benutzerverwaltung (nur für Admins): Liste, Anlegen, Rolle, Anzeigename, Passwort und Löschen.
 * Jede Änderung läuft über [de.mivano.mpd.state.UsersState.op]; dessen Fehlertext steht über der Liste.
 */
@Composable
fun UsersScreen(vm: AppViewModel) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.users.load() }
    // Error text of the form and both dialogs; each op callback overwrites it, so a later
    // successful op passing null hides an earlier error.
    var fehler by remember { mutableStateOf<String?>(null) }
    // Username whose password dialog is open. The empty string means closed, so an empty username
    // can never open a dialog; deleteFor follows the same rule.
    val passwordFor = remember { mutableStateOf("") }
    val deleteFor = remember { mutableStateOf("") }
    // Closing only sets vm.users.open to false; nothing here resets the dialogs or the error.
    MpdScreen(stringResource(Res.string.common_close), { vm.users.open = false }, header = { ScreenTitle(stringResource(Res.string.header_users)) }) {
        // The form reports every result, null included, so a successful creation clears an older
        // error line.
        NewUserForm(vm) { fehler = it }
        fehler?.let { Text(it, color = MpdRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        val users = vm.users.list
        // A null list means not loaded yet: the early return leaves the form and error line above
        // the spinner, and no rows.
        if (users == null) {
            LoadingCenter()
            return@MpdScreen
        }
        // Widened to List<Any?> for the key, content-type and row helpers; each of them casts back
        // to AdminUser.
        val items: List<Any?> = users.users
        val itemContent = UsersItemContent(items, vm, users, passwordFor, deleteFor)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by username, so after a reload a card keeps its remembered
            // display-name field and error as long as its username is unchanged; every row has the
            // same content type.
            items(items.size, ItemKeyAt({ (it as AdminUser).username }, items), ItemContentTypeAt({ "user" }, items)) { i ->
                with(itemContent) { Content(i) }
            }
        }
    }
    // The remembered new-password text lives only while this block is composed, so each opening
    // starts empty. On confirm the name is read before passwordFor is cleared, because the op runs
    // after the dialog is gone.
    if (passwordFor.value.isNotEmpty()) {
        val neu = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { passwordFor.value = "" },
            title = { Text(stringResource(Res.string.users_password_for, passwordFor.value)) },
            text = { UserField(Res.string.pw_label_new, neu, password = true) },
            confirmButton = { TextButton(onClick = {
                val name = passwordFor.value
                passwordFor.value = ""
                vm.users.op({ base -> changePassword(vm, name, neu, base) }) { fehler = it }
            }) { Text(stringResource(Res.string.ok)) } },
            dismissButton = { TextButton(onClick = { passwordFor.value = "" }) { Text(stringResource(Res.string.common_cancel)) } },
        )
    }
    // Same pattern as the password dialog; the ConfirmDialog's last lambda is the confirm action.
    if (deleteFor.value.isNotEmpty()) {
        ConfirmDialog(
            stringResource(Res.string.users_delete_title),
            stringResource(Res.string.users_delete_body, deleteFor.value),
            stringResource(Res.string.common_delete),
            onDismiss = { deleteFor.value = "" },
        ) {
            // Capture the name first: clearing deleteFor closes the dialog, and the op still needs
            // the user it was opened for.
            val name = deleteFor.value
            deleteFor.value = ""
            vm.users.op({ base -> deleteUser(vm, name, base) }) { fehler = it }
        }
    }
}

/** Anlegen: Name, Passwort, Rolle und Anzeigename; nach Erfolg leer. */
@Composable
private fun NewUserForm(vm: AppViewModel, onDone: (String?) -> Unit) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A new user starts with the "viewer" role; the role is kept after a successful creation,
    // unlike the three text fields.
    val role = remember { mutableStateOf("viewer") }
    val display = remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            UserField(Res.string.setup_label_user, username, Modifier.weight(1f))
            UserField(Res.string.setup_label_password, password, Modifier.weight(1f), password = true)
            UserField(Res.string.users_display_name, display, Modifier.weight(1f))
        }
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // One pill per ROLLEN entry, in list order; a pill is selected when its key equals
            // role.value.
            for ((key, label) in ROLLEN) ChoicePill(stringResource(label), role.value == key, compact = true) { role.value = key }
            Spacer(Modifier.weight(1f))
            // Only a non-blank username enables creation; password and display name may be empty
            // when the op starts.
            OutlinePill(stringResource(Res.string.users_create), enabled = username.value.isNotBlank()) {
                // On success (err == null) the name, password and display name are emptied. onDone
                // is called in both cases, so the screen error is set or cleared.
                vm.users.op({ base -> createUser(vm, username, password, role, display, base) }) { err ->
                    if (err == null) { username.value = ""; password.value = ""; display.value = "" }
                    onDone(err)
                }
            }
        }
    }
}

/**
 * Single-line outlined field bound directly to a MutableState; with password = true the input is
 * masked by PasswordVisualTransformation.
 */
@Composable
private fun UserField(
    label: org.jetbrains.compose.resources.StringResource,
    state: MutableState<String>,
    modifier: Modifier = Modifier,
    password: Boolean = false,
) {
    OutlinedTextField(
        state.value, { state.value = it }, modifier, singleLine = true,
        label = { Text(stringResource(label)) },
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/** Eine Zeile der Liste: Rolle und Anzeigename ändern sich direkt, Passwort und Löschen über Dialoge. */
@Composable
private fun UserCard(vm: AppViewModel, u: AdminUser, isSelf: Boolean, onPassword: () -> Unit, onDelete: () -> Unit) {
    val c = Mpd.colors
    // Keyed on u, so a different AdminUser after a reload resets the field to its displayName and
    // drops any unsaved edit.
    val name = remember(u) { mutableStateOf(u.displayName) }
    // Not keyed, so an error stays under the card even after its user data is reloaded.
    var fehler by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.surface).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(u.username, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Marks the logged-in admin's own row; the same flag disables the delete pill below.
            if (isSelf) Text(" · " + stringResource(Res.string.users_you), color = c.muted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            OutlinePill(stringResource(Res.string.users_set_password), onClick = onPassword)
            Spacer(Modifier.width(8.dp))
            // Sich selbst löscht man nicht.
            OutlinePill(stringResource(Res.string.common_delete), enabled = !isSelf, onClick = onDelete)
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A role pill starts the setRole op directly, without a confirmation, and the card's
            // error shows the result.
            for ((key, label) in ROLLEN) ChoicePill(stringResource(label), u.role == key, compact = true) {
                vm.users.op({ base -> setRole(vm, u, key, base) }) { fehler = it }
            }
            Spacer(Modifier.width(12.dp))
            UserField(Res.string.users_display_name, name, Modifier.weight(1f))
            // Save is enabled only when the trimmed text differs from the stored name. For
            // example, " Team " against a stored "Team" stays disabled.
            OutlinePill(stringResource(Res.string.editor_save), enabled = name.value.trim() != u.displayName) {
                vm.users.op({ base -> setDisplayName(vm, u, name, base) }) { fehler = it }
            }
        }
        // Per-card error, shown below both rows.
        fehler?.let { Text(it, color = MpdRed, fontSize = 13.sp) }
    }
}

/**
 * Holds everything a row needs, so the lazy list's item lambda only passes the index.
 */
private class UsersItemContent(
    val items: List<Any?>,
    val vm: AppViewModel,
    val users: AdminUsersResponse,
    val passwordFor: MutableState<String>,
    val deleteFor: MutableState<String>,
)
{ @Composable fun LazyItemScope.Content(i: Int)
{
    // Throws ClassCastException unless the entry at i is an AdminUser.
    val u = items[i] as AdminUser
    // Compares with the server's `self` name from the same response; true hides nothing but
    // disables deleting.
    val isSelf = u.username == users.self
    // Keyed on u, so the callbacks stay the same instances across recompositions until the user
    // changes.
    val onPassword = remember(u) { SetPasswordFor(u, passwordFor) }
    // Each callback, when invoked, writes u's username into the shared state, which opens the
    // matching dialog in UsersScreen.
    val onDelete = remember(u) { SetDeleteFor(u, deleteFor) }

    // The card gets only the callbacks, not the dialog states.
    UserCard(vm, u, isSelf, onPassword, onDelete)
}}
