package de.mivano.mpd

import de.mivano.mpd.api.WhoAmI

// Zwangswechsel des Passworts: angemeldeten Nutzer in MustChangePassword überführen (falls nicht schon dort).
internal class MustChangePasswordCheck(private val vm: AppViewModel) {
  operator fun invoke() {
    val me = (vm.state as? AppState.LoggedIn)?.who
    // Only a LoggedIn state is switched; any other state, including logged out, stays unchanged.
    if (me != null && vm.state !is AppState.MustChangePassword) vm.state = AppState.MustChangePassword(me)
  }
}
