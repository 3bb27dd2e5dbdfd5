/*
 * Wraps the decoded shares; a missing shares key decodes as an empty list.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class ShareListResponse(
    val shares: List<ShareEntry> = emptyList(),
)
