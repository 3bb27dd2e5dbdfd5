/*
 * A no-argument callback that, each time it runs, writes this user's username into the deleteFor
 * state.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.api.AdminUser

internal class SetDeleteFor(private val user: AdminUser, private val deleteFor: MutableState<String>) : () -> Unit {
    override fun invoke() {
        deleteFor.value = user.username
    }
}
