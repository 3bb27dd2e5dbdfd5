/*
 * Sends an admin patch for the given user whose body holds only the role.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.AdminUser
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun setRole(vm: AppViewModel, user: AdminUser, key: String, base: String) {
    vm.api.adminPatchUser(base, user.username, buildJsonObject {
        // The key is sent unchanged, with no trimming or checks.
        put("role", JsonPrimitive(key))
    })
}
