/*
 * Wraps a list of FolderCandidate entries; a missing folders key decodes as an empty list.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class FoldersResponse(
    val folders: List<FolderCandidate> = emptyList(),
)
