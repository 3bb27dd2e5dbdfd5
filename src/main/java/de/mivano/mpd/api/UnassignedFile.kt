/*
 * Serializable record of one file path whose type defaults to "photo" when the field is absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class UnassignedFile(
    val file: String,
    val type: String = "photo"
)
