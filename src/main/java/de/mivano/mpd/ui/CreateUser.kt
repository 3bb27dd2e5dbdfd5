/*
 * Collects the form states into one JSON object and passes it to the admin create call under the
 * given base.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun createUser(vm: AppViewModel, usernameState: MutableState<String>, passwordState: MutableState<String>, roleState: MutableState<String>, displayState: MutableState<String>, base: String) {
    vm.api.adminCreateUser(base, buildJsonObject {
        // The username is trimmed, but the password below is sent exactly as typed.
        put("username", JsonPrimitive(usernameState.value.trim()))
        put("password", JsonPrimitive(passwordState.value))
        put("role", JsonPrimitive(roleState.value))
        // display_name is left out entirely when blank, so "  " sends no key at all; otherwise it
        // is sent trimmed.
        if (displayState.value.isNotBlank()) {
            put("display_name", JsonPrimitive(displayState.value.trim()))
        }
    })
}
