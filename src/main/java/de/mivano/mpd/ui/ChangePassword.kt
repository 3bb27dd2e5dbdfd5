/*
 * Sends an admin patch for the named user whose JSON body holds only the new password, read from
 * the state at call time.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun changePassword(vm: AppViewModel, username: String, passwordState: MutableState<String>, base: String) {
    vm.api.adminPatchUser(base, username, buildJsonObject {
        // The password goes out untrimmed, so any spaces typed stay part of it.
        put("password", JsonPrimitive(passwordState.value))
    })
}
