/*
 * Asks the admin API to remove the named user under the given base.
 */
package de.mivano.mpd.ui

import de.mivano.mpd.AppViewModel

suspend fun deleteUser(vm: AppViewModel, username: String, base: String) {
    vm.api.adminDeleteUser(base, username)
}
