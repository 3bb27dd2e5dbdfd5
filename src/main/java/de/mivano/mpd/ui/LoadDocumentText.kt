package de.mivano.mpd.ui

import androidx.compose.runtime.MutableState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.document_text_cut
import de.mivano.mpd.shared.res.document_text_failed
import de.mivano.mpd.shared.res.document_text_failed_reason
import de.mivano.mpd.state.Texte
import kotlin.coroutines.cancellation.CancellationException

/** „Text anzeigen“: lädt den Text einmalig, sobald der Dialog offen ist und
 *  weder Inhalt noch Fehler vorliegen. Längere Texte werden auf 102400
 *  Zeichen gekürzt und mit einem Hinweis versehen; Fehler landen in fehler. */
internal suspend fun loadDocumentText(adresse: String?, vm: AppViewModel, offen: MutableState<Boolean>, inhalt: MutableState<String?>, fehler: MutableState<String?>) {
    // Loads only once: existing content or an existing error blocks a reload.
    if (!offen.value || inhalt.value != null || fehler.value != null) return
    val url = adresse ?: run {
        // Storing an error here also stops later calls through the guard above.
        fehler.value = Texte.t(Res.string.document_text_failed)
        return
    }
    try {
        val roh = vm.api.fetchText(url)
        // E.g. a 150000-character text keeps its first 102400 characters plus the notice; exactly
        // 102400 stays whole.
        inhalt.value = if (roh.length > 102400)
            roh.take(102400) + "\n\n" + Texte.t(Res.string.document_text_cut)
        else roh
    } catch (e: CancellationException) {
        // A cancelled load is no failure: the guard above must let the next call load again.
        throw e
    } catch (e: Exception) {
        fehler.value = e.message?.takeIf { it.isNotBlank() }
            ?: Texte.t(Res.string.document_text_failed_reason, e.javaClass.simpleName)
    }
}
