/*
 * Serializable wrapper for a BackupEntry list, which decodes to an empty list when the field is
 * missing.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class BackupsResponse(val backups: List<BackupEntry> = emptyList())
