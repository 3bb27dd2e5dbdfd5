/*
 * Builds translated error texts through Texte.t. The unreachable-server text includes the
 * exception's message only when an IOException is passed. The locked-module text inserts the given
 * name.
 */
package de.mivano.mpd.state

import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.err_module_locked
import de.mivano.mpd.shared.res.err_server_unreachable
import de.mivano.mpd.shared.res.err_server_unreachable_cause
import java.io.IOException

/** Übersetzte Fehlertexte. */
internal fun serverUnreachable(e: IOException? = null): String =
    if (e == null) Texte.t(Res.string.err_server_unreachable)
    else Texte.t(Res.string.err_server_unreachable_cause, e.message)

fun moduleLockedText(name: String): String =
    Texte.t(Res.string.err_module_locked, name)
