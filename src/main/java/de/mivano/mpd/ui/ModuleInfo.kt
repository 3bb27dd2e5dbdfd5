/*
 * Groups one module's key, icon and string resources for its name, tagline and features.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.graphics.vector.ImageVector

import org.jetbrains.compose.resources.StringResource

data class ModuleInfo(
    val key: String,
    val icon: ImageVector,
    val name: StringResource,
    val tagline: StringResource,
    val features: List<StringResource>,
)
