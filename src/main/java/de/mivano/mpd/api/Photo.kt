/*
 * Holds one photo's file, space, album and URLs as read-only values; as a data class it gets
 * equality and copy.
 */
package de.mivano.mpd.api

/**
 * Only fullUrl and resolution may be null, and callers may leave out the last four arguments.
 */
data class Photo(
    val file: String,
    val space: String,
    val album: String,
    val mUrl: String,
    val xlUrl: String,
    val fullUrl: String?,
    val originalUrl: String,
    val resolution: Resolution? = null,
    val referenced: Boolean = true,
    val isLocal: Boolean = false,
    val editableFormat: Boolean = true
)
