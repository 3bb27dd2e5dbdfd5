/*
 * Holds the Compose-observable state of the password change dialog and runs the change request.
 * change checks the input locally first and stores the first failing rule as a localized message
 * in error. Only if all checks pass does it launch a coroutine in the given scope that calls the
 * API, with busy set around the call. Success sets done and calls onDone, while HTTP and I/O
 * failures become messages in error.
 */
package de.mivano.mpd.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.mivano.mpd.api.MpdApi
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.pw_err_current_empty
import de.mivano.mpd.shared.res.pw_err_same
import de.mivano.mpd.shared.res.pw_err_too_many
import de.mivano.mpd.shared.res.pw_err_too_short
import de.mivano.mpd.shared.res.pw_err_wrong_current
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Zustand des Passwort-Wechsel-Dialogs.
 */
class PasswordChangeState(
    private val api: MpdApi,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
) {
    var open by mutableStateOf(false)
    var busy by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
    var done by mutableStateOf(false)

    /** Mindestlänge des neuen Passworts. */
    val minLength = 12

    fun change(oldPassword: String, newPassword: String, onDone: () -> Unit) {
        // Without a stored base URL the call returns silently and leaves error unchanged.
        val base = settings.baseUrl ?: return
        // Checks run in order and only the first failing rule is reported, so an empty old
        // password hides a too-short new one.
        error = when {
            oldPassword.isEmpty() -> Texte.t(Res.string.pw_err_current_empty)
            newPassword.length < minLength -> Texte.t(Res.string.pw_err_too_short, minLength)
            newPassword == oldPassword -> Texte.t(Res.string.pw_err_same)
            else -> null
        }
        if (error != null) return
        scope.launch {
            busy = true
            try {
                api.changePassword(base, oldPassword, newPassword)
                done = true
                onDone()
            } catch (e: MpdHttpException) {
                // 401 and 429 get their own texts, and any other HTTP code shows the server's
                // detail text.
                error = when (e.code) {
                    401 -> Texte.t(Res.string.pw_err_wrong_current)
                    429 -> Texte.t(Res.string.pw_err_too_many)
                    else -> e.detail
                }
            } catch (e: IOException) {
                error = serverUnreachable(e)
            } finally {
                // Runs after success and after either failure, so busy is always reset.
                busy = false
            }
        }
    }
}
