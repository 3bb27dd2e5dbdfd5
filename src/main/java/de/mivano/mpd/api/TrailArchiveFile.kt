/*
 * Serializable file record; every field has a default, so input that omits fields still decodes.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class TrailArchiveFile(
    val name: String = "",
    val kind: String = "",
    val month: String? = null,
    val bytes: Long = 0,
    val mtime: Long = 0,
)
