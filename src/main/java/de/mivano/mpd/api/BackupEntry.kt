package de.mivano.mpd.api

import kotlinx.serialization.Serializable

// ── Backup ────────────────────────────────────────────────────────────────────

@Serializable
data class BackupEntry(
    val filename: String,
    val size: Long = 0,
    val created: String = "",
    val files: List<String> = emptyList()
)
