package de.mivano.mpd.api

import java.io.IOException

/**
 * HTTP-/API-Fehler eines MPD-Servers.
 */
class MpdHttpException(val code: Int, val detail: String, val errorCode: String? = null) : IOException(detail) {
    /**
     * 404 „Not Found" = keine Route zum Pfad (im Gegensatz zu 404 mit anderer Meldung
     * der Anwendung).
     */
    val routeMissing: Boolean get() = code == 404 && detail == "Not Found"
}
