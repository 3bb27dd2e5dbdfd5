/*
 * Sends an admin patch for the given user whose body holds only display_name, taken from the
 * state.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AdminUser
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun setDisplayName(vm: AppViewModel, user: AdminUser, nameState: MutableState<String>, base: String) {
    vm.api.adminPatchUser(base, user.username, buildJsonObject {
        // Trimmed but not checked for blank, so an all-space field sends an empty string.
        put("display_name", JsonPrimitive(nameState.value.trim()))
    })
}
