/*
 * Holds the list of ContribEntry values from a serialized response; an absent contribs key decodes
 * to an empty list.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class ContribListResponse(val contribs: List<ContribEntry> = emptyList())
