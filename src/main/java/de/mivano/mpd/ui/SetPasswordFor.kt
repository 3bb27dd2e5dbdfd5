/*
 * A no-argument callback that, each time it runs, writes this user's username into the passwordFor
 * state.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.api.AdminUser

internal class SetPasswordFor(private val user: AdminUser, private val passwordFor: MutableState<String>) : () -> Unit {
    override fun invoke() {
        passwordFor.value = user.username
    }
}
