/*
 * Serializable setting whose memoriesScope uses the key memories_scope and defaults to "shared".
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserSettingsData(
    @SerialName("memories_scope") val memoriesScope: String = "shared"
)
