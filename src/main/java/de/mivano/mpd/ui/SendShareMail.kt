package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel

/** Verschickt den Freigabe-Link per Mail ueber das Backend, meldet [sentText] und
 *  schliesst den Dialog ueber [onDismiss]. Fehler landen in [error]. */
suspend fun sendShareMail(
    vm: AppViewModel,
    token: String,
    toEmail: MutableState<String>,
    toName: MutableState<String>,
    message: MutableState<String>,
    sentText: String,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        vm.api.shareSendEmail(vm.baseUrl, token, toEmail.value, toName.value, message.value)
    }.onSuccess {
        vm.meldung(sentText, true)
        onDismiss()
    }.onFailure {
        // On failure the dialog stays open and shows the error inline instead of a toast.
        error.value = shareErrorText(it)
    }
    // Cleared on both paths, so sending can be retried after an error.
    busy.value = false
}
