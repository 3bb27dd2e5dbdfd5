/*
 * Kotlinx-serializable holder of four string fields, each empty when absent.
 */
package de.mivano.mpd.api

import kotlinx.serialization.Serializable

@Serializable
data class Thumbnails(
    val sm: String = "",
    val m: String = "",
    val xl: String = "",
    val full: String = "",
)
