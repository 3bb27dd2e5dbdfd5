/*
 * Serializable holder for a list of file names, empty when the field is absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class GpxFilesResponse(val files: List<String> = emptyList())
