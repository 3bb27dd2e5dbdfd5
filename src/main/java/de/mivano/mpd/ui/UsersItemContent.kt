package de.mivano.mpd.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AdminUser
import de.mivano.mpd.api.AdminUsersResponse

private class UsersItemContent(
    val items: List<Any?>,
    val vm: AppViewModel,
    val users: AdminUsersResponse,
    val passwordFor: MutableState<AdminUser?>,
    val deleteFor: MutableState<AdminUser?>,
)
{ @Composable fun LazyItemScope.Content(i: Int)
{
    // Throws ClassCastException unless the entry at i is an AdminUser.
    val u = items[i] as AdminUser
    val sind = u.username == users.self
    // Keyed on u, so the callbacks stay the same instances across recompositions until the user
    // changes.
    val onPassword = remember(u) { { passwordFor.value = u } }
    val onDelete = remember(u) { { deleteFor.value = u } }

    UserCard(vm, u, sind, onPassword, onDelete)
}}
