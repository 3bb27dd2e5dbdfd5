package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * Antwort mit abgerufenen Benachrichtigungen.
 *
 * @property notifications Liste der Meldungen.
 * @property cursor Neuer Cursor.
 */
@Serializable
data class NotifyPullResponse(
    val notifications: List<NotifyMessage> = emptyList(),
    val cursor: Long = 0,
)
