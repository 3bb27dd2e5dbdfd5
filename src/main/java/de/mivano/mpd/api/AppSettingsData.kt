/*
 * Holds app settings decoded from snake_case keys, and each field absent from the payload falls
 * back to its default, so all three toggles start enabled.
 */
package de.mivano.mpd.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The API key hint stays null when omitted.
 */
@Serializable
data class AppSettingsData(
    @SerialName("share_enabled") val shareEnabled: Boolean = true,
    @SerialName("demo_enabled") val demoEnabled: Boolean = true,
    @SerialName("memories_push_enabled") val memoriesPushEnabled: Boolean = true,
    @SerialName("companion_provider") val companionProvider: String = "anthropic",
    @SerialName("companion_api_key_hint") val companionApiKeyHint: String? = null,
)
