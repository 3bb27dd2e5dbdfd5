/*
 * Reads the text field, asks the view model's API for companion suggestions, and writes either the
 * suggestion list or an error message into shared Compose states. The busy flag is never set here,
 * only reset in finally, whatever the outcome.
 */
package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.MpdHttpException
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.companion_err_connection
import de.mivano.mpd.shared.res.companion_err_no_suggestions
import de.mivano.mpd.shared.res.companion_err_not_configured
import de.mivano.mpd.shared.res.companion_err_too_long
import de.mivano.mpd.state.Texte

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Schickt den aktuellen Text an den Companion und zeigt dessen Vorschläge;
 * Fehler landen als Text in companionFehler.
 */
internal class CompanionSuggestAction(
    private val vm: AppViewModel,
    private val valueState: MutableState<TextFieldValue>,
    private val companionFehlerState: MutableState<String>,
    private val vorschlaegeState: MutableState<List<String>>,
    private val companionBusyState: MutableState<Boolean>
) {
    /**
     * The scope parameter is unused; the request runs in the caller's coroutine.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Sends the whole current text, not just a selection. On the empty-list and error
            // paths vorschlaegeState is left as it was.
            val vorschlaege = vm.api.companionSuggest(vm.baseUrl, valueState.value.text)
            // Leere Antwort: eigener Hinweis statt leerer Vorschlagsliste.
            if (vorschlaege.isEmpty()) {
                companionFehlerState.value = Texte.t(Res.string.companion_err_no_suggestions)
            } else {
                vorschlaegeState.value = vorschlaege
            }
        } catch (e: MpdHttpException) {
            // 413 gives the too-long message and 503 the not-configured message; any other HTTP
            // code goes to apiErrorText with the connection message as its fallback argument.
            val msg = when (e.code) {
                413 -> Texte.t(Res.string.companion_err_too_long)
                503 -> Texte.t(Res.string.companion_err_not_configured)
                else -> apiErrorText(e, Texte.t(Res.string.companion_err_connection))
            }
            companionFehlerState.value = msg
        } catch (e: CancellationException) {
            // A cancelled request is no connection error; the cancellation goes on to the caller.
            throw e
        } catch (_: Exception) {
            // Any other exception that is not a cancellation shows the generic connection message.
            companionFehlerState.value = Texte.t(Res.string.companion_err_connection)
        } finally {
            // Runs on success, error and cancellation alike, so the busy indicator is reset in
            // every case.
            companionBusyState.value = false
        }
    }
}
