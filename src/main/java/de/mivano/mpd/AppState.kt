package de.mivano.mpd

import de.mivano.mpd.api.WhoAmI

/**
 * High-level app state.
 */
sealed interface AppState {
    /**
     * Stateless objects, so `when` matches them without carrying any data.
     */
    data object Checking : AppState

    data object Setup : AppState

    /** Logged in, but the password has to be changed first. */
    data class MustChangePassword(val who: WhoAmI) : AppState

    data class LoggedIn(val who: WhoAmI) : AppState
}
