/*
 * Serializable wrapper whose unassigned list decodes as empty when the field is missing.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class UnassignedResponse(
    val unassigned: List<UnassignedFile> = emptyList()
)
